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
    // Keyed on the state holders themselves, so the actions are rebuilt only when a holder is
    // replaced, not when its value changes.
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
