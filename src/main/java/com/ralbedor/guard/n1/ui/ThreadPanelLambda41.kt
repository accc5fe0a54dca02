/*
 * Reads one float state in two ways: as a horizontal IntOffset, or as a button description that
 * shows the playback rate through VoiceNotes.rateLabel.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.IntOffset

import com.ralbedor.guard.n1.threads.VoiceNotes

import kotlin.math.roundToInt

// classId: 0 horizontal offset from the state, otherwise playback rate semantics
class ThreadPanelLambda41(val arg0: ParcelableSnapshotMutableFloatState, val classId: Int) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> return offsetOf(arg0)
            else -> { setRateSemantics(p1 as SemanticsConfiguration, arg0); return Unit }
        }
    }

    /**
     * The value is rounded to the nearest pixel on x, with y always 0, so 12.6 becomes
     * IntOffset(13, 0). The state is read each time the function is invoked.
     */
    private fun offsetOf(progress: MutableFloatState): IntOffset {
        return IntOffset(progress.floatValue.roundToInt(), 0)
    }

    /**
     * The label is read from the current float value each time, so the description follows changes
     * to the rate.
     */
    private fun setRateSemantics(configuration: SemanticsConfiguration, rate: MutableFloatState) {
        configuration.role = Role.Button
        configuration.contentDescription = "Velocidad " + VoiceNotes.rateLabel(rate.floatValue)
    }

}
