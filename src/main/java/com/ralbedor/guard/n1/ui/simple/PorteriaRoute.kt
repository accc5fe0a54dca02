/*
 * Draws the gate tab: one composable picks what to show from the GatePage it is given and wires
 * each page to the porteria, door and household action groups. Moving between pages goes only
 * through onPage; the local home lambda also clears the chosen shortcut, so the next form starts
 * without the last kind and title. The QR page reaches the entry form through scannedRut, saved
 * state passed to the form as cardCode and cleared whenever the start page shows. The helpers
 * below draw the exit confirmation, the access point chips, the undo bar and the pass page from
 * the porter state.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.ralbedor.guard.n1.scan.QrScanPreview
import com.ralbedor.guard.n1.ui.EntryStep
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.material3.AlertDialog
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.EntryUndo
import com.ralbedor.guard.n1.porter.PorterInsideRow
import com.ralbedor.guard.n1.ui.PrimaryButton
import com.ralbedor.guard.n1.ui.SecondaryButton
import com.ralbedor.guard.n1.porter.PassScan
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.VisitKind
import com.ralbedor.guard.n1.ui.DoorCheckinsCard
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.HouseholdSearchCard
import com.ralbedor.guard.n1.ui.NewVisitForm

/**
 * The PORTERIA tab: the gate's start page ([GatePage.Home]: search, shortcuts, door check-ins,
 * the undo of the last entry and who is inside now), the entry form for a person, a visit, a
 * vehicle or a delivery, and the QR pass page. [page] is the page shown; [onPage] moves to another
 * (back on a sub-page returns to the start). [header] is drawn on top of the start page.
 */
@Composable
internal fun ColumnScope.PorteriaRoute(
    porter: PorteriaUiState,
    actions: GateActions,
    page: GatePage,
    onPage: (GatePage) -> Unit,
    header: @Composable ColumnScope.() -> Unit = {},
    duty: DutyUiState? = null,
) {
    // The shortcut that opened the form: it sets the visit kind and the title.
    var shortcut by rememberSaveable { mutableStateOf<GateShortcut?>(null) }
    // The code of an ID card read by the QR scan: the entry form it opens is filled from it.
    val scannedRut = rememberSaveable { mutableStateOf("") }
    // Clearing it on each return to Home means a card read by the scanner fills only the form it
    // opened, not a later one started from search or a shortcut.
    LaunchedEffect(page) { if (page == GatePage.Home) scannedRut.value = "" }
    // The visitor whose exit waits for the guard's "Sí, salió".
    var leaving by remember { mutableStateOf<PorterInsideRow?>(null) }
    // Active only on sub-pages, so on Home the system back passes to whatever handles it above;
    // clearing the shortcut first keeps it from setting the next form's title.
    BackHandler(page != GatePage.Home) { shortcut = null; onPage(GatePage.Home) }
    // Used by every sub-page's back and by the register callbacks, so a saved entry also lands
    // back on the start page.
    val home = {
        shortcut = null
        onPage(GatePage.Home)
    }
    when (page) {
        GatePage.Home -> {
            header()
            // Both buttons close the dialog; only the confirm sends the checkout, with the row's
            // key.
            leaving?.let { row -> LeaveDialog(row, { leaving = null; actions.porteria.checkout(row.key) }, { leaving = null }) }
            DoorCheckinsCard(porter.door, porter.units, porter.doorBusy, porter.doorNotice, porter.doorError, actions.door)
            UndoBar(porter.undo, actions.porteria.undoEntry)
            AccessPointChooser(porter, actions.porteria.chooseAccessPoint)
            BlockedListLink(porter) { onPage(GatePage.Blocked) }
            ResidentLinks(onPage)
            // leavingBlocked flags a row whose checkout stage is set or whose key is among the
            // entries being undone.
            PorteriaInicio(
                inside = porter.inside,
                leavingBlocked = { it.checkoutStage != null || it.key in porter.undoing },
                onSearch = { onPage(GatePage.Entry) },
                onScan = { onPage(GatePage.Qr) },
                onShortcut = {
                    shortcut = it
                    onPage(
                        when (it) {
                            // DELIVERY and VEHICULO get their own pages; SERVICIO and FRECUENTE
                            // both open the Visit page, where the stored shortcut supplies the
                            // title and the kind.
                            GateShortcut.DELIVERY -> GatePage.Delivery
                            GateShortcut.VEHICULO -> GatePage.Vehicle
                            else -> GatePage.Visit
                        },
                    )
                },
                onLeft = { leaving = it },
                onMoreTime = { actions.porteria.extendStay(it.key) },
                onAllInside = {},
                offlineBanner = {
                    if (porter.insideOffline) Text("Sin señal: la lista puede no estar al día", color = MaterialTheme.colorScheme.error)
                },
                rejectedBanner = {
                    if (porter.rejected.isNotEmpty()) {
                        // Shows only the count of rejected entries: with three rejected it reads
                        // "No se registró · 3".
                        Text(
                            "No se registró · ${porter.rejected.size}",
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.testTag("porteria-rechazados"),
                        )
                    }
                },
            )
            // Refresh and photo loading go through the household actions; a photo result that is
            // not a ByteArray is passed on as null.
            HouseholdSearchCard(
                porter.household, porter.householdAt, porter.householdWarning, false, actions.porteria.registerResident,
                actions.household.refresh, { id, etag -> actions.household.photo(id, etag) as? ByteArray }, porter.formError,
            )
        }
        GatePage.Vehicle -> {
            TaskHeader("Vehículo", null, home)
            // home() runs as soon as register returns, so the page closes without waiting for any
            // later result of the registration.
            VehicleEntry(porter, false, { draft -> actions.porteria.register(draft); home() }, actions.porteria.createUnit)
        }
        // The kind comes from the shortcut when there is one, otherwise Delivery on the delivery
        // page and Visit on the others. For example, the SERVICIO shortcut opens Visit with
        // VisitKind.Service and the title "Nuevo servicio", while search opens Entry with no
        // shortcut, giving kind Visit and "Nueva visita".
        GatePage.Entry, GatePage.Visit, GatePage.Delivery -> NewVisitForm(
            porter = porter,
            title = when {
                page == GatePage.Vehicle -> "Vehículo"
                page == GatePage.Delivery -> "Delivery"
                // Tested after the page checks, so on the Delivery page the title stays "Delivery"
                // whatever shortcut is stored.
                shortcut == GateShortcut.SERVICIO -> "Nuevo servicio"
                shortcut == GateShortcut.FRECUENTE -> "Frecuente"
                else -> "Nueva visita"
            },
            kind = shortcut?.kind ?: if (page == GatePage.Delivery) VisitKind.Delivery else VisitKind.Visit,
            withPlate = page == GatePage.Vehicle || shortcut == GateShortcut.VEHICULO,
            onRegister = { draft ->
                actions.porteria.register(draft)
                home()
            },
            onBack = home,
            actions = actions.porteria,
            cardCode = scannedRut.value,
        )
        GatePage.Qr -> {
            // A scanned code goes through the gate's scan handler: a pass is admitted, an ID card
            // barcode opens the entry form.
            val lastScan = remember { mutableStateOf<Pair<String, Long>?>(null) }
            // These holders are remembered only while the QR page is on screen, so leaving it and
            // coming back gives the scan handler fresh values.
            val scans = remember { mutableIntStateOf(0) }
            val entryStep = remember { mutableStateOf(EntryStep.Rut) }
            // The handler asks for another page by writing gatePage; the effect below passes any
            // value other than Qr on to onPage, so the move happens outside the scan callback.
            val gatePage = remember { mutableStateOf(GatePage.Qr) }
            LaunchedEffect(gatePage.value) { if (gatePage.value != GatePage.Qr) onPage(gatePage.value) }
            // Keyed on actions.porteria, so the handler is rebuilt only when that action group
            // changes.
            val onScan = remember(actions.porteria) {
                PorteriaScanHandler(false, actions.porteria, lastScan, scans, scannedRut, entryStep, gatePage)
            }
            QrScanPreview(
                onQr = onScan,
                modifier = Modifier.fillMaxWidth().height(240.dp),
                denialRationale = "Guardia necesita la cámara para leer el pase.",
            )
            PassPage(porter.pass, actions.porteria.admitPass, actions.porteria.dismissPass, home)
        }
        GatePage.Blocked -> BlockedPage(porter, actions.porteria.refresh)
        // The household edits and pending parcels come from the duty state; with none, empty lists
        // are passed.
        GatePage.Residents -> ResidentesPage(
            porter, duty?.householdEdits.orEmpty(), actions.household, home, {}, duty?.parcels?.pending.orEmpty(), actions.porteria.createUnit,
        )
        GatePage.History -> {
            TaskHeader("Historial", null, home)
            HistoryPage(porter.history, actions.porteria.askHistory, actions.porteria.moreHistory)
        }
        // The request page needs the duty state; when there is none, this page draws nothing.
        GatePage.ResidentRequests -> duty?.let { NuevoResidentePage(it, actions.porteria, home) {} }
    }
}

/** "¿Salió …?": the exit of [row] is registered only once the guard confirms it. */
@Composable
internal fun LeaveDialog(row: PorterInsideRow, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The text joins only the parts that are present with " · ": the document from EntryGaps, the
    // plate as "Patente …" when set, and the unit words; a blank name reads "esta persona".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("¿Salió ${row.name.ifBlank { "esta persona" }}?") },
        text = {
            val id = EntryGaps.of(row.docType, row.docNumber)
            Text(listOfNotNull(id.text, row.plate?.let { "Patente $it" }, unitWords(row.unitLabel)).joinToString(" · "))
        },
        confirmButton = { PrimaryButton("Sí, salió", true, onConfirm, Modifier.testTag("inside-confirm")) },
        dismissButton = { SecondaryButton("No", true, onDismiss) },
    )
}

/** The gate or door this guard is at, when the site has more than one to choose from. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AccessPointChooser(porter: PorteriaUiState, onChoose: (String) -> Unit) {
    // With no access points the chooser draws nothing, not even its label.
    if (porter.accessPoints.isEmpty()) return
    Text("Acceso", style = MaterialTheme.typography.labelLarge)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        modifier = Modifier.testTag("accesos"),
    ) {
        // The chip whose id matches chosenAccessPointId is selected; a note present is added after
        // the name, so "Norte" with note "peatonal" shows "Norte · peatonal".
        porter.accessPoints.forEach { point ->
            FilterChip(
                selected = point.id == porter.chosenAccessPointId,
                onClick = { onChoose(point.id) },
                label = { Text(listOfNotNull(point.name, point.note).joinToString(" · ")) },
            )
        }
    }
}

/** The minute to undo the last entry or exit, and what came of an undo. */
@Composable
private fun UndoBar(undo: EntryUndo?, onUndo: () -> Unit) {
    // Null and Undone return before the Surface, so the bar disappears entirely in those states.
    val words = when (undo) {
        null, EntryUndo.Undone -> return
        is EntryUndo.Offered -> (if (undo.exit) "Salida de " else "Entrada de ") + undo.label
        is EntryUndo.Sending -> "Deshaciendo…"
        is EntryUndo.Refused -> undo.words
    }
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("deshacer"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.inverseSurface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = GuardSpace.lg, vertical = GuardSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The polite live region lets accessibility services announce each change of the
            // words, such as an offer turning into "Deshaciendo…".
            Text(
                words,
                color = MaterialTheme.colorScheme.inverseOnSurface,
                modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
            )
            // The button shows for an offer, and for a refusal only when it carries a retry; while
            // sending it is hidden.
            if (undo is EntryUndo.Offered || (undo is EntryUndo.Refused && undo.retry != null)) {
                TextButton(onClick = onUndo) { Text("Deshacer", color = MaterialTheme.colorScheme.inversePrimary) }
            }
        }
    }
}

/**
 * A visit pass read by its QR: the code (as the scanner reads it, or typed) is admitted, and the
 * answer shows as the name let in or the reason it was refused.
 */
@Composable
private fun PassPage(pass: PassScan, onAdmit: (String) -> Unit, onDismiss: () -> Unit, onBack: () -> Unit) {
    // The typed code is saveable and kept apart from the porter state; it is trimmed when sent.
    var code by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("pase"),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        Text("Pase de visita", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("Código del pase") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("pase-codigo"),
        )
        // Idle gives null, and no line is drawn. An entry drops a blank unit and a null document:
        // name "Ana", blank unit and document "X" show "Entró Ana · X".
        val result = when (pass) {
            PassScan.Idle -> null
            PassScan.Checking -> "Revisando el pase…"
            is PassScan.Entered -> listOfNotNull("Entró ${pass.name}", pass.unitLabel.ifBlank { null }, pass.document).joinToString(" · ")
            is PassScan.Refused -> pass.refusal.words
        }
        if (result != null) {
            Text(
                result,
                color = if (pass is PassScan.Refused) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.testTag("pase-resultado").semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
            OutlinedButton(onClick = { onDismiss(); onBack() }) { Text("Volver") }
            // Disabled for a blank code and while a check runs, so a second code cannot be sent
            // while one is being checked.
            Button(
                onClick = { onAdmit(code.trim()) },
                enabled = code.isNotBlank() && pass != PassScan.Checking,
                modifier = Modifier.testTag("pase-admitir"),
            ) { Text("Admitir") }
        }
    }
}
