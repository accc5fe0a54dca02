package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.ralbedor.guard.n1.porter.PorterDraft

/** Enfoca el campo Documento en el paso RUT cuando no hay prefill y el campo está vacío. Try/catch porque requestFocus() puede lanzar si el requester aún no está adjunto. */
internal fun focusDocumentIfEmpty(
    currentStep: EntryStep,
    prefill: PorterDraft?,
    docNumber: MutableState<String>,
    docFocus: FocusRequester,
) {
    if (currentStep != EntryStep.Rut) return
    if (prefill != null) return
    // Focus goes only to an empty field, so the cursor never jumps into text already entered.
    if (docNumber.value.isNotBlank()) return
    try { docFocus.requestFocus() } catch (_: Throwable) { /* focus aún no attacheado */ }
}
