package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.PorterDraft

/**
 * Copies a [PorterDraft], when one is given, into the visit form fields. A missing unit or plate
 * clears its field.
 */
internal class PrefillVisitFields(
  private val prefill:         PorterDraft?,
  private val personTypeState: MutableState<String>,
  private val docTypeState:    MutableState<String>,
  private val docNumberState:  MutableState<String>,
  private val nameState:       MutableState<String>,
  private val unitIdState:     MutableState<String>,
  private val plateState:      MutableState<String>,
) {
  operator fun invoke() {
    // With no draft, every field keeps its current value.
    prefill?.let {
        // Person and document types are stored as their wire strings.
        personTypeState.value = it.personType.wire
        docTypeState.value = it.docType.wire
        docNumberState.value = it.docNumber
        nameState.value = it.name
        // A null unit or plate becomes an empty string.
        unitIdState.value = it.unitId.orEmpty()
        plateState.value = it.plate.orEmpty()
      }
  }
}
