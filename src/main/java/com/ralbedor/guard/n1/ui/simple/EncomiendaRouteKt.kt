package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.parcel.CollectorResolution
import com.ralbedor.guard.n1.parcel.CollectorResolver
import com.ralbedor.guard.n1.parcel.ParcelBook
import com.ralbedor.guard.n1.porter.KnownVisitor
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.ui.DutyUiState

import java.time.Instant

@Composable
fun ColumnScope.HandOverPage(state: DutyUiState, actions: GateActions, parcelId: String, onBack: () -> Unit) {
    val parcel = state.parcels
    // Re-resolve the group under render.
    val group = ParcelBook.deskGroups(parcel.pending).firstOrNull {
        it.key == parcelId
    }
    var collectorName by rememberSaveable { mutableStateOf("") }
    var carnet by rememberSaveable { mutableStateOf("") }
    var plate by rememberSaveable { mutableStateOf("") }
    var autoFilled by rememberSaveable { mutableStateOf(false) }
    var anErrorDisplayed by rememberSaveable { mutableStateOf(false) }

    // The typed ID → an enrolled resident or a remembered frequent
    // visitor fills the name on the spot.
    val typedRut = Rut.parse(carnet)
    // Keyed on typedRut. The previous match stays visible until the new lookup sets value, and a
    // carnet that doesn't parse yields null.
    val known by produceState<KnownVisitor?>(null,
        typedRut) {
        value = typedRut?.let {
            actions.porteria.rememberedVisitor(
                it)
        }
    }
    val porteria = state.porter
    val units = porteria.household
    val collector =
        CollectorResolver.resolve(
            carnet, units, known, listOfNotNull(group), Instant.now(), porteria.blocked
        )
    val autoName = when (collector) {
        is CollectorResolution.Resident -> collector.name
        is CollectorResolution.Known -> collector.name
        else -> null
    }
    // Keyed on autoName, so a match fills the name only once per change. Losing the match keeps
    // whatever name is already there and only clears autoFilled.
    LaunchedEffect(autoName) {
        if (autoName != null) collectorName = autoName
        autoFilled = autoName != null
    }
    parcel.formError?.let { NotSaved(it) }

    // onBack runs from an effect keyed on Unit, so it fires once instead of on every recomposition
    // while the group is missing.
    if (group == null) {
        // The group is gone; leave the page.
        LaunchedEffect(Unit) {
            onBack()
        }
        return
    }

    MesonCard(listOf(group)) {}

    val unitLabel = group.unitLabel
    val unitId = group.unitId
    // Matches the unit by unitId when the group has one, otherwise by label. The suggestion is the
    // first non-blank name, trimmed.
    val unitName = units.firstOrNull { u -> if (unitId != null) u.unitId == unitId else u.unitLabel == unitLabel }?.let { unit ->
        unit.people.firstOrNull { !it.fullName.isBlank() }?.fullName?.trim()
    }
    // Only a row the server has confirmed can be voided.
    val batchId = group.parcels.firstOrNull {
        !it.serverParcelId.isNullOrBlank() &&
            it.receiveStage == PorterSyncStage.Confirmed
    }
    // If the confirmed row disappears while the void is open, the collector form comes back, but
    // hand-over stays disabled until anErrorDisplayed is cleared.
    val voiding = anErrorDisplayed && batchId != null
    if (voiding) {
        // Anulación de la entrega: quitar de la lista una encomienda
        // recibida por error, sin entregarla a nadie.
        VoidParcel(
            row = batchId,
            busy = state.busy,
            onVoid = actions.porteria.voidParcel,
            onBack = { anErrorDisplayed = false },
        )
    } else {
        CollectorPicker(
            name = collectorName,
            suggested = unitName,
            onName = {
                collectorName = it
            },
            rut = carnet,
            onRut = {
                carnet = it
            },
            carnetInvalid = collector is CollectorResolution.Blocked,
            plate = plate,
            onPlate = {
                plate = it
            },
        )
        if (batchId != null) {
            BigAction(
                "Anular", R.drawable.ic_close, { anErrorDisplayed = true }, Modifier.fillMaxWidth(),
                BigActionStyle.Outline, false, enabled = !state.busy,
            )
        }
    }

    // The page leaves right after handOver is called, so the hand-over can't be pressed twice from
    // here. It is enabled only while no void is pending and nothing is busy.
    PageDock(
        DockAction(
            R.drawable.ic_check,
            verbFor("Entregar", unitLabel),
            "encomienda-entregar",
            null,
            onClick = {
                actions.porteria.handOver(group, collectorName, typedRut, plate)
                onBack()
            },
            enabled =
                collectorName.isNotBlank() &&
                    // A typed ID must parse; only a collector who shows
                    // no ID may be entered by name alone.
                    (carnet.isBlank() ||
                        typedRut != null) &&
                    !anErrorDisplayed &&
                    !state.busy,
        ),
    )
}
