/*
 * Resets the parcel-entry screen for another parcel from the same courier, shown as a full-width
 * action. The composable bundles eleven state holders into a remembered OtherDriverActions
 * callback and passes it to BigAction. Invoking it blanks the label, recipient, known keys, unit
 * digits, selection and notices, then sends the flow back to the Receive step.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import cl.safedipro.guardia.R

/**
 * "Mismo repartidor": button to register another parcel from the same courier.
 */
@Composable
internal fun EncomiendaRouteOtherDriver(
    savedLabel: MutableState<String>,
    courierSaved: MutableState<Boolean>,
    recipientName: MutableState<String>,
    recipientChoice: MutableState<String>,
    knownKeys: MutableState<Set<String>>,
    digits: MutableState<String>,
    selectedId: MutableState<String>,
    labelNote: MutableState<LabelNote?>,
    newUnitTyped: MutableState<Boolean>,
    unitNotice: MutableState<String?>,
    step: MutableState<Int>,
) {
    // The remember keys are the MutableState holders themselves, not their values. The callback is
    // rebuilt only when a caller passes different holders, and typing into digits or the other
    // fields reuses the same instance.
    val goLabel = remember(savedLabel, courierSaved, recipientName, recipientChoice, knownKeys, digits, selectedId, labelNote, newUnitTyped, unitNotice, step) {
        OtherDriverActions(savedLabel, courierSaved, recipientName, recipientChoice, knownKeys, digits, selectedId, labelNote, newUnitTyped, unitNotice, step)
    }
    BigAction(
        "Mismo repartidor",
        R.drawable.ic_local_shipping,
        goLabel,
        Modifier.fillMaxWidth().testTag("encomienda-otra-del-mismo"),
        BigActionStyle.Normal,
        false,
    )
}

/**
 * Back to the unit pad for the next parcel of the same courier: the label, recipient, unit and
 * notes are cleared; the saved courier stays.
 */
private class OtherDriverActions(
    private val savedLabel: MutableState<String>,
    private val courierSaved: MutableState<Boolean>,
    private val recipientName: MutableState<String>,
    private val recipientChoice: MutableState<String>,
    private val knownKeys: MutableState<Set<String>>,
    private val digits: MutableState<String>,
    private val selectedId: MutableState<String>,
    private val labelNote: MutableState<LabelNote?>,
    private val newUnitTyped: MutableState<Boolean>,
    private val unitNotice: MutableState<String?>,
    private val step: MutableState<Int>,
) : () -> Unit {
    /**
     * Every holder is written directly, so any screen that reads these states sees the cleared
     * values on its next recomposition.
     */
    override fun invoke() {
        savedLabel.value = ""
        recipientName.value = ""
        recipientChoice.value = ""
        knownKeys.value = emptySet()
        digits.value = ""
        selectedId.value = ""
        labelNote.value = null
        newUnitTyped.value = false
        unitNotice.value = null
        // The step is stored as an enum ordinal. If the entries of ParcelStep are reordered, this
        // Int points at a different step.
        step.value = ParcelStep.Receive.ordinal
    }
}
