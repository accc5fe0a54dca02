/*
 * Builds the document-type chip row and the report page for the visit form. VisitFormChips shows
 * one chip that switches to the other document type through switchDocument, then draws the
 * caller's chips. VisitFormScreen passes state, callbacks and chips to ReportarRoute and places
 * the logbook panel inside it.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.ui.simple.GateChip
import com.ralbedor.guard.n1.ui.simple.ReportarRoute

/** Chip para alternar entre RUT y Pasaporte (deshabilitado con prefill), seguido de los chips adicionales de la fila. */
@Composable
internal fun FlowRowScope.VisitFormChips(
    rut: Boolean,
    docType: MutableState<DocType>,
    docNumber: MutableState<String>,
    scanning: MutableState<Boolean>,
    scanNotice: MutableState<String?>,
    flow: MutableState<EntryStep>,
    photo: MutableIntState,
    prefill: PorterDraft?,
    rutChips: @Composable FlowRowScope.() -> Unit,
) {
    // rut tells which document is current, so the chip offers the opposite type: true offers
    // Pasaporte (Foreign), false offers RUT.
    if (rut) {
        // Both chips are disabled whenever a prefill draft exists, so the document type cannot be
        // switched here.
        GateChip(
            label = "Pasaporte", icon = R.drawable.ic_id_card,
            onClick = remember(docType, docNumber, scanning, scanNotice, flow) {
                { switchDocument(docType, docNumber, scanning, scanNotice, flow, photo, DocType.Foreign) }
            }, enabled = prefill == null,
        )
    } else {
        GateChip(
            label = "RUT", icon = R.drawable.ic_id_card,
            onClick = remember(docType, docNumber, scanning, scanNotice, flow) {
                { switchDocument(docType, docNumber, scanning, scanNotice, flow, photo, DocType.Rut) }
            }, enabled = prefill == null,
        )
    }
    // The caller's chips come after the switch chip, in the same FlowRow scope.
    rutChips(this)
}

/** Página de reporte: muestra ReportarRoute con los chips de documento y el panel de bitácora. */
@Composable
internal fun ColumnScope.VisitFormScreen(
    state: DutyUiState,
    actions: IncidentPhotoActions,
    unitRow: @Composable (FlowRowScope) -> Unit,
    docType: MutableState<DocType>,
    flow: MutableIntState,
    photo: MutableIntState,
    rutChips: @Composable FlowRowScope.() -> Unit,
    rut: Boolean,
    logbook: LogbookActions,
) {
    // The argument is ignored. The callback sets the document type back to RUT and resets the flow
    // counter to 0.
    val onSwitchToRut = remember(docType, flow) { { _: Any? -> docType.value = DocType.Rut; flow.intValue = 0 } }
    // photo is read as a plain Int during composition, so this page recomposes when its value
    // changes.
    ReportarRoute(
        state = state, actions = actions, unitRow = unitRow, onSwitchToRut = onSwitchToRut,
        photoStep = photo.intValue, chips = rutChips, rutIsFlow = rut,
    ) {
        // Trailing content slot of ReportarRoute: the logbook panel uses the same DutyUiState.
        LogbookPanel(state = state, actions = logbook)
    }
}
