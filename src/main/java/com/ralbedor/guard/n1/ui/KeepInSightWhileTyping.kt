package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

/**
 * Keeps a focused text field in view while the keyboard is up.
 *
 * Waits one frame so the layout can settle, then brings [target] into view. Does nothing while
 * [keyboardUp] is false.
 */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun keepInSightWhileTyping(
    keyboardUp: Boolean,
    target: BringIntoViewRequester,
) {
    if (!keyboardUp) return
    // Waits for the next frame so the layout with the keyboard up is measured before asking to
    // bring the target into view.
    withFrameNanos {}
    try {
        target.bringIntoView()
    } catch (_: Throwable) {
        // A failed bring-into-view is ignored.
    }
}
