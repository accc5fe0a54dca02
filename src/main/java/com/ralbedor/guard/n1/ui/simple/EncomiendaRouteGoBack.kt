package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState

/**
 * Nothing is reset until the returned lambda runs. It sends the flow back to the unit pad, where the label is read and
 * clears every other piece of state passed in, so nothing from the previous entry carries over.
 */
internal fun encomiendaRouteGoBack(step: MutableState<ParcelStep>, savedLabel: MutableState<String?>, courierSaved: MutableState<String?>, recipientName: MutableState<String?>, recipientChoice: MutableState<String?>, knownKeys: MutableState<Set<String>>, digits: MutableState<String>, selectedId: MutableState<String?>, labelNote: MutableState<String>, newUnitTyped: MutableState<String>, unitNotice: MutableState<String?>, chosenKey: MutableState<String?>): () -> Unit = {
            step.value = ParcelStep.Receive
            savedLabel.value = null
            chosenKey.value = null
            recipientName.value = null
            recipientChoice.value = null
            knownKeys.value = emptySet()
            digits.value = ""
            selectedId.value = null
            unitNotice.value = null
            labelNote.value = ""
            newUnitTyped.value = ""
            courierSaved.value = null
        }
