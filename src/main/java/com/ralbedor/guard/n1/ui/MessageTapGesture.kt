/*
 * Pointer-input handler that calls onOptions when a long press is detected; no other tap callback
 * is given.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.gestures.detectTapGestures

private class MessageTapGesture(
    private val onOptions: () -> Unit,
) : suspend (androidx.compose.ui.input.pointer.PointerInputScope) -> Unit {
    override suspend fun invoke(scope: androidx.compose.ui.input.pointer.PointerInputScope) {
        // Suspends for as long as the pointer input stays active.
        scope.detectTapGestures(
            onLongPress = {
                onOptions()
            },
        )
    }
}
