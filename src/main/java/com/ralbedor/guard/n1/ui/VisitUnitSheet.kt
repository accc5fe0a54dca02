package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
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
    // Keyed on Unit, so focus is requested once when the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { requestUnitFocus(unitFocus) }
    SosStep.UnitPicker(
        units = state.units, selected = unitId.value, enabled = state.unitPickerEnabled,
        newUnit = if (prefill == null) state.newUnit else null, unitFocus = unitFocus,
        onSelect = remember(unitSheet, newUnitTyped) { {
            unitSheet.value = false; newUnitTyped.value = "" }
        },
        onNewUnitIgnore = remember(unitId, unitNotice, destArea, unitSheet) { {
            // The "ignore-" prefix marks a unit ID with no real unit, the same as the destination
            // chips below.
            unitId.value = "ignore-parking"; unitNotice.value = null; destArea.value = "Visita general / estacionamiento (sin unidad)"
            unitSheet.value = false
        } },
    )
    // Without a prefill only, matching newUnit being hidden above.
    if (prefill == null) {
        DestinationChips(destArea.value, remember(destArea, unitId, unitSheet) {
            { a -> destArea.value = a; unitId.value = "ignore-$a"
              unitSheet.value = false }
        })
    }
}
