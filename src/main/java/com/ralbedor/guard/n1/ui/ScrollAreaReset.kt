/*
 * Brings a scroll area back to the top when a non-blank error message is shown or the reset key is
 * non-zero. It jumps there instantly under reduced motion and animates with a spring otherwise.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy

internal suspend fun scrollAreaReset(
    errorMessage: String?,
    resetKey: Int,
    reducedMotion: Boolean,
    scrollState: ScrollState,
) {
    // && binds tighter than ||, so the test reads as (error non-null and non-blank) or resetKey !=
    // 0.
    if (errorMessage != null && !errorMessage.isBlank() || resetKey != 0) {
        // Jump back to the top without animation when reduced motion is requested.
        if (reducedMotion) {
            // Scrolling by the negated offset lands at 0; at value 240 it scrolls by -240.
            scrollState.scrollBy((0 - scrollState.value).toFloat())
        } else {
            scrollState.animateScrollBy((0 - scrollState.value).toFloat(), SpringSpec())
        }
    }
}
