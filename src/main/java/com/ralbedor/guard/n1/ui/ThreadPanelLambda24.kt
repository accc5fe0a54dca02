/*
 * Re-invokes one of eleven single-text composables on recomposition, passing the stored text and
 * the composer. The stored kind picks the target: kinds 0 to 9 map to fixed composables, and any
 * other value, including a negative one, falls to NextPointName.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.assistant.Notice
import com.ralbedor.guard.n1.assistant.Said
import com.ralbedor.guard.n1.ui.simple.NextPointName
import com.ralbedor.guard.n1.ui.simple.NotSaved
import com.ralbedor.guard.n1.ui.simple.PlateChip
import com.ralbedor.guard.n1.ui.simple.UnitFigure

/** Recomposition restart lambda for single-text composables; [kind] selects which one is re-invoked. */
internal class ThreadPanelLambda24(
    private val text: String,
    private val kind: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, flags: Int) {
        // The incoming flags are ignored. Each branch builds its flags from a constant rather than
        // from a captured mask.
        when (kind) {
            0 -> DayDivider(text, composer, AnchoredGroupPath.updateChangedFlags(1))
            1 -> Notice(text, composer, AnchoredGroupPath.updateChangedFlags(1))
            2 -> Said(text, composer, AnchoredGroupPath.updateChangedFlags(1))
            // LoadingState is the only branch given 7 instead of 1.
            3 -> LoadingState(text, composer, AnchoredGroupPath.updateChangedFlags(7))
            // Kinds 4 to 6 reach composables nested under SosStep.
            4 -> SosStep.Reason(text, composer, AnchoredGroupPath.updateChangedFlags(1))
            5 -> SosStep.SupervisorNote(text, composer, AnchoredGroupPath.updateChangedFlags(1))
            6 -> SosStep.Initials(text, composer, AnchoredGroupPath.updateChangedFlags(1))
            7 -> UnitFigure(text, composer, AnchoredGroupPath.updateChangedFlags(1))
            8 -> NotSaved(text, composer, AnchoredGroupPath.updateChangedFlags(1))
            9 -> PlateChip(text, composer, AnchoredGroupPath.updateChangedFlags(1))
            else -> NextPointName(text, composer, AnchoredGroupPath.updateChangedFlags(1))
        }
    }
}
