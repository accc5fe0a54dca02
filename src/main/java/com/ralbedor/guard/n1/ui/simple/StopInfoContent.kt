/*
 * Calls GpsStopInfo with a stored duty state and checkpoint, or skips to the end of the group when
 * the composer allows it.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.ui.DutyUiState

class StopInfoContent(
    private val state: DutyUiState,
    private val checkpoint: Checkpoint,
    classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(
        composer: ComposerImpl,
        intValue: Int,
    ): Unit {
        // Se salta la composición si nada cambió y el composer lo permite.
        if ((intValue and 0b11) != 0b10 || composer.skipping.not()) {
            // For example, intValue 0b110 has low bits 0b10, so when skipping is true the else
            // branch runs. An intValue of 0b111 always reaches this call.
            GpsStopInfo(state, checkpoint, composer, 0b1000000)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
