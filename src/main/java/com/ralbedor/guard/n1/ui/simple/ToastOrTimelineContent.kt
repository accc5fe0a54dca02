/*
 * Calls RondaToast or TurnoTimeline with a stored duty state, choosing by classId and passing a
 * fixed mask of 0b1 through updateChangedFlags.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.ui.DutyUiState

class ToastOrTimelineContent(
    private val state: DutyUiState,
    unused: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(
        composer: ComposerImpl,
        intValue: Int,
    ): Unit {
        // classId 0 to 2 lead to RondaToast. Values of 3 and above, and any negative value, lead
        // to TurnoTimeline.
        when (classId) {
            0, 1, 2 -> RondaToast(state, composer, AnchoredGroupPath.updateChangedFlags(0b1))
            else -> TurnoTimeline(state, composer, AnchoredGroupPath.updateChangedFlags(0b1))
        }
    }
}
