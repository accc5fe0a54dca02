/*
 * Stores a duty UI state, a back-press flag, padding and a content lambda, and on invocation
 * renders TaskPage with them plus a fixed flag value.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl

private class TaskPageCall(
    val state: DutyUiState,
    val pressedBack: Boolean,
    val padding: Int,
    val maxDeg: ComposableLambdaImpl,
    val valueX60: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val _changed = AnchoredGroupPath.updateChangedFlags(3073)
        // valueX60 is passed last, after the composer and flags, so its position must stay in step
        // with TaskPage's parameter order.
        TaskPage(state,
            pressedBack,
            padding,
            maxDeg,
            composer,
            _changed,
            valueX60
        )
    }
}
