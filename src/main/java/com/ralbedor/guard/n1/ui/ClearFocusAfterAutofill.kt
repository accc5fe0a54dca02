package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.ralbedor.guard.n1.porter.KnownFields
import com.ralbedor.guard.n1.porter.KnownVisitor

/** En el paso Datos, si el visitante se cargó automáticamente y el nombre sigue siendo el autocompletado, libera el foco. */
internal fun clearFocusAfterAutofill(
    currentStep: EntryStep,
    focusManager: FocusManager,
    lastFound: MutableState<KnownVisitor?>,
    name: MutableState<String>,
    autoFields: MutableState<KnownFields>,
) {
    // Focus is cleared only when every early return is passed: Datos step, a found visitor, and a
    // non-blank name still equal to the autofilled one.
    if (currentStep != EntryStep.Datos) return
    if (lastFound.value == null) return
    // Checked before the equality test, so two empty names never count as an untouched autofill.
    if (name.value.isBlank()) return
    if (name.value != autoFields.value.name) return // edit manual ulterior, no toques foco
    focusManager.clearFocus()
}
