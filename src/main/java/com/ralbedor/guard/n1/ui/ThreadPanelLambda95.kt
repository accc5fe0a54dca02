/*
 * Renders one composable chosen by classId and passes it the captured onReport callback. It always
 * uses the flags from AnchoredGroupPath.updateChangedFlags(1), whatever flags it is given.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import com.ralbedor.guard.n1.ui.simple.EditRefusedRow

internal class ThreadPanelLambda95(
    i: Int,
    private val classId: Int,
    private val onReport: () -> Unit,
) : (androidx.compose.runtime.Composer?, Int) -> Unit {
    override fun invoke(composer: androidx.compose.runtime.Composer?, flags: Int) {
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        // Values 3 and 4 both render DialogSosButton, and any classId outside 0 to 5 falls through
        // to EditRefusedRow.
        when (classId) {
            0 -> {
                CentralVideoButton(onReport, composer, updateChangedFlags)
            }
            1 -> {
                SosStep.BackRow(onReport, composer, updateChangedFlags)
            }
            2 -> {
                SosStep.PrivacyNoticeDialog(onReport, composer, updateChangedFlags)
            }
            3 -> {
                DialogSosButton(onReport, composer, updateChangedFlags)
            }
            4 -> {
                DialogSosButton(onReport, composer, updateChangedFlags)
            }
            5 -> {
                ProvideSosToOverlays(onReport, composer, updateChangedFlags)
            }
            else -> {
                EditRefusedRow(onReport, composer, updateChangedFlags)
            }
        }
    }
}
