/*
 * Lets the guard choose where a visit goes: an existing unit, a new unit label, or a common area
 * with no unit. VisitUnitSheet connects UnitPicker and DestinationChips to shared MutableState
 * holders, and each choice closes the sheet by setting unitSheet to false. UnitPicker filters
 * units with a saved search query.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.ralbedor.guard.n1.porter.DestinationArea
import com.ralbedor.guard.n1.porter.NewUnitMode
import com.ralbedor.guard.n1.porter.SiteUnit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorteriaUiState

/** Contenido del sheet de unidad. Con prefill no se ofrece unidad nueva ni se muestran los chips de destino. */
@Composable
internal fun ColumnScope.VisitUnitSheet(
    state: PorteriaUiState, unitSheet: MutableState<Boolean>, newUnitTyped: MutableState<String>,
    unitFocus: FocusRequester, unitId: MutableState<String>, unitNotice: MutableState<String?>,
    destArea: MutableState<String>, prefill: PorterDraft?,
) {
    // Runs once when the sheet enters composition. requestUnitFocus swallows the failure if the
    // requester is not attached yet.
    LaunchedEffect(Unit) { requestUnitFocus(unitFocus) }
    // When a prefill exists, null is passed as newUnit, which hides the add-unit tile.
    UnitPicker(
        units = state.units, selected = unitId.value, enabled = state.unitPickerEnabled,
        newUnit = if (prefill == null) state.newUnit else null, unitFocus = unitFocus,
        onSelect = remember(unitSheet, newUnitTyped) { {
            // Picking an existing unit discards any new-unit label typed earlier.
            unitId.value = it; unitSheet.value = false; newUnitTyped.value = "" }
        },
        onNewUnit = remember(unitSheet, newUnitTyped) { {
            // A new label leaves unitId unchanged. Only the typed text is stored.
            newUnitTyped.value = it; unitSheet.value = false }
        },
        onNewUnitIgnore = remember(unitId, unitNotice, destArea, unitSheet) { {
            // The no-unit choice uses the fixed id ignore-parking with Parking as the destination,
            // and it clears any unit notice.
            unitId.value = "ignore-parking"; unitNotice.value = null; destArea.value = DestinationArea.Parking.wire
            unitSheet.value = false
        } },
    )
    if (prefill == null) {
        // Choosing area a stores its wire name and the id ignore- followed by it. For example,
        // wire x gives ignore-x.
        DestinationChips(destArea.value, remember(destArea, unitId, unitSheet) {
            { a -> destArea.value = a; unitId.value = "ignore-$a"
              unitSheet.value = false }
        })
    }
}

/** The common areas a visit to no unit goes to; [onPick] gets the area's wire name. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DestinationChips(selected: String, onPick: (String) -> Unit) {
    Text("Sin depto: va a", style = MaterialTheme.typography.labelLarge)
    // Parking is left out of these chips. It is reached through the no-unit tile in UnitPicker.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
        (DestinationArea.entries - DestinationArea.Parking).forEach { area ->
            FilterChip(
                selected = selected == area.wire,
                onClick = { onPick(area.wire) },
                label = { Text(area.label) },
                modifier = Modifier.testTag("destino-${area.wire}"),
            )
        }
    }
}

/**
 * The site's active units, searched by their label; [onSelect] gets the unit's id. A label that no
 * unit has is offered as a new unit ([onNewUnit]) where the site allows one, and [onNewUnitIgnore],
 * when given, offers the visit to no unit.
 */
@Composable
internal fun UnitPicker(
    units: List<SiteUnit>,
    selected: String,
    enabled: Boolean,
    newUnit: NewUnitMode?,
    onNewUnit: (String) -> Unit = {},
    unitFocus: FocusRequester? = null,
    onNewUnitIgnore: (() -> Unit)? = null,
    onSelect: (String) -> Unit,
) {
    // rememberSaveable keeps the search text across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // The query is trimmed, so " 12 " searches for 12 and adds 12.
    val typed = query.trim()
    val tile = Modifier.fillMaxWidth().heightIn(min = GuardSize.touch)
    Text("Depto", style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        label = { Text("Buscar depto") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().then(unitFocus?.let { Modifier.focusRequester(it) } ?: Modifier).testTag("depto-buscar"),
    )
    // Shows only active units whose label contains the text, ignoring case. An empty query matches
    // every active unit.
    val shown = units.filter { it.active && it.label.contains(typed, ignoreCase = true) }
    // A tap selects a unit only while enabled. A tile is marked when its id equals selected.
    shown.forEach { unit ->
        ChoiceTile(unit.label, unit.id == selected, "depto-${unit.id}", tile) { if (enabled) onSelect(unit.id) }
    }
    // The add tile needs a mode, non-empty text, and no exact label match among the shown units,
    // ignoring case. With a unit 12, typing 1 shows 12 plus Agregar depto «1», while typing 12
    // shows no add tile.
    if (newUnit != null && typed.isNotEmpty() && shown.none { it.label.equals(typed, ignoreCase = true) }) {
        ChoiceTile("Agregar depto «$typed»", false, "depto-nuevo", tile) { onNewUnit(typed) }
    }
    // Shown only when a callback is given. The tile is marked while selected equals
    // ignore-parking.
    onNewUnitIgnore?.let { ignore ->
        ChoiceTile("Visita general / estacionamiento (sin unidad)", selected == "ignore-parking", "depto-ninguno", tile, ignore)
    }
}
