/*
 * Both classId branches make the identical call with the captured UI state, so the value of
 * classId does not change the outcome.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.porter.PorteriaUiState

/** Restart lambda: recomposes [BlockedListLine] with the captured state. */
class VisitFormLambda94(
    val uiState: PorteriaUiState,
    val flags: Int,
    val classId: Int
) : (Any?, Any?) -> Any? {

    /**
     * The changed argument is ignored; the flags come from the captured field.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl;
        when (classId) {
            0 -> {
                // flags or 1 keeps every captured bit and sets bit 0; for example, 4 becomes 5.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1);
                        BlockedListLine(uiState, composerImpl, updateChangedFlags);
                return Unit
            }

            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1);
                        BlockedListLine(uiState, composerImpl, updateChangedFlags);
                return Unit
            }
        }
    }
}
