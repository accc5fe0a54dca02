/*
 * Opens the unit sheet at most once per stay on the Datos step, and only for a new, unknown
 * visitor with a valid RUT document, a typed name and no unit yet; leaving Datos clears the flag
 * so the next visit may offer it again.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.Rut

internal suspend fun offerUnitSheet(
    step: EntryStep,
    prefill: PorterDraft?,
    rut: Boolean,
    unitSheetOffered: MutableState<Boolean>,
    known: MutableState<Boolean>,
    docNumber: MutableState<String>,
    name: MutableState<String>,
    unitId: MutableState<String>,
    unitSheet: MutableState<Boolean>,
) {
    if (step != EntryStep.Datos) {
        unitSheetOffered.value = false
        return
    }
    if (unitSheetOffered.value) return
    // The flag is set before the checks, so if a check fails on arrival (say the name is still
    // blank), the sheet is not offered later on this visit to Datos.
    unitSheetOffered.value = true
    if (prefill != null || known.value || !rut) return
    if (!Rut.isValid(docNumber.value) || name.value.isBlank() || unitId.value.isNotBlank()) return
    setUnitSheet(unitSheet, true)
}

/** Opens or closes the unit sheet. */
private fun setUnitSheet(unitSheet: MutableState<Boolean>, open: Boolean) {
    unitSheet.value = open
}
