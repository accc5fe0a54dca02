/*
 * Stores the duty state, the patrol point actions and a changed mask, then sends them on invoke to
 * one of five composables chosen by classId. Every branch gets the same state, actions and mask.
 * The mask is changed with its lowest bit set, so only classId decides which composable runs.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.PatrolPointActions
import com.ralbedor.guard.n1.ui.SosStep

/** Vuelve a componer el diálogo de la ronda que indica classId. */
class RoundDialogsContent(
    private val state: DutyUiState,
    private val actions: PatrolPointActions,
    private val changed: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(
        composer: ComposerImpl,
        intValue: Int,
    ): Unit {
        // 0 goes to MarkAction, 1 and 2 go to ReasonDialog, 3 and 4 go to FarFromPointDialog, and
        // 5 and 6 go to CloseWithPointsLeftDialog. Values of 7 and above, and any negative value,
        // fall through to RoundDialogs.
        when (classId) {
            0 -> {
                MarkAction(
                    state,
                    actions,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 0b1),
                )
            }
            1, 2 -> {
                SosStep.ReasonDialog(
                    state,
                    actions,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 0b1),
                )
            }
            3, 4 -> {
                SosStep.FarFromPointDialog(
                    state,
                    actions,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 0b1),
                )
            }
            5, 6 -> {
                SosStep.CloseWithPointsLeftDialog(
                    state,
                    actions,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 0b1),
                )
            }
            else -> {
                RoundDialogs(
                    state,
                    actions,
                    composer,
                    AnchoredGroupPath.updateChangedFlags(changed or 0b1),
                )
            }
        }
    }
}
