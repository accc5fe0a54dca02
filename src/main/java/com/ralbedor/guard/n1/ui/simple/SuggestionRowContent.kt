/*
 * Re-runs SuggestionRow with the suggestions, enabled flag, modifier and pick callback captured at
 * construction, so the composer can call it again with the same arguments. The flags it hands on
 * are rebuilt from the stored bits on every call.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class SuggestionRowContent(
    private val suggestions: List<com.ralbedor.guard.model.PersonSuggestion>,
    private val enabled: Boolean,
    private val modifier: androidx.compose.ui.Modifier,
    private val onPick: (com.ralbedor.guard.model.PersonSuggestion) -> Any?,
    private val bits: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // Both branches make the same call, so the value of classId does not change what is drawn.
        when (classId) {
            0 -> {
                val flags = AnchoredGroupPath.updateChangedFlags(bits or 0b1)
                SuggestionRow(suggestions, enabled, modifier, onPick, composer, flags)
            }
            else -> {
                val flags = AnchoredGroupPath.updateChangedFlags(bits or 0b1)
                SuggestionRow(suggestions, enabled, modifier, onPick, composer, flags)
            }
        }
    }
}
