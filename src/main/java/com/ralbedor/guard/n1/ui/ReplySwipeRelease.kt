package com.ralbedor.guard.n1.ui

import androidx.compose.animation.core.animate

/**
 * Ends a reply swipe: it fires the reply if the drag went far enough, then animates the offset
 * back to zero.
 */
private class ReplySwipeRelease(
    private val reach: Float,
    private val onReply: () -> Unit,
    private val drag: androidx.compose.runtime.MutableFloatState,
) : suspend (kotlinx.coroutines.CoroutineScope, Float) -> Unit {
    override suspend fun invoke(
        scope: kotlinx.coroutines.CoroutineScope,
        velocity: Float,
    ) {
        // The threshold is 80% of reach, so reach 100f needs a drag of at least 80f. The release
        // velocity is ignored.
        if (drag.floatValue >= reach * 0.8f) onReply()
        val current = drag.floatValue
        animate(current, 0f) { value, _ ->
            drag.floatValue = value
        }
    }
}
