package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState

import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.porter.UnitFilter

/**
 * Erase one character from the depto digits AND drop any label-read result,
 * then re-select the unit that exactly matches the remaining digits (or none).
 */
internal fun erase(
    active: List<SiteUnit>,
    labelNote: MutableState<LabelNote?>,
    digits: MutableState<String>,
    selectedId: MutableState<String>,
) {
    labelNote.value = null
    // On empty digits dropLast returns an empty string, so erasing never fails.
    digits.value = digits.value.dropLast(1)
    // Matches against the already-shortened digits and clears the selection when no unit matches
    // exactly.
    selectedId.value = UnitFilter.exact(active, digits.value)?.id ?: ""
}
