package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.porter.UnitFilter
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.NewUnitButton
import com.ralbedor.guard.n1.ui.NewUnitSheet
import com.ralbedor.guard.n1.ui.SyncStage

@Composable
fun ColumnScope.EncomiendaRoute(
    state: DutyUiState,
    gate: GateActions,
    notices: @Composable ColumnScope.() -> Unit,
    /** Opens the desk on the handed-over view instead of all parcels. */
    openHanded: Boolean = false,
    /** A new value resets the page to the desk. */
    index: Int = 0,
) {
    val parcels = state.parcels
    val porter = state.porter
    // Parcel data brings its own unit list; the porter's list is used only when that one is empty.
    val units = parcels.units.ifEmpty { porter.units }
    val activeUnits = units.filter { it.active }

    var step by rememberSaveable { mutableStateOf(ParcelStep.Desk) }
    var view by rememberSaveable { mutableStateOf(if (openHanded) ParcelView.HANDED_VIEW else ParcelView.ALL) }
    var handOverUnit by rememberSaveable { mutableStateOf<String?>(null) }
    var unitQuery by rememberSaveable { mutableStateOf("") }
    var selectedUnit by rememberSaveable { mutableStateOf<String?>(null) }
    var savedToast by rememberSaveable { mutableStateOf<String?>(null) }
    // Ids of the parcels just saved, joined by a control separator.
    var savedIds by rememberSaveable { mutableStateOf("") }
    var newUnitLabel by rememberSaveable { mutableStateOf<String?>(null) }
    var unitHint by rememberSaveable { mutableStateOf<String?>(null) }
    var labelNote by rememberSaveable(stateSaver = LabelNoteSaver) { mutableStateOf<LabelNote?>(null) }
    var courierSaved by rememberSaveable { mutableStateOf("") }
    // The courier is rebuilt from the saved string on every composition, so only the string
    // survives recreation.
    val courier = courierFromSaved(courierSaved)
    var recipient by rememberSaveable { mutableStateOf("") }
    var recipientId by rememberSaveable { mutableStateOf<String?>(null) }
    var shownIndex by rememberSaveable { mutableIntStateOf(index) }

    fun clearReceive(keepToast: Boolean = false) {
        if (!keepToast) savedToast = null
        courierSaved = ""
        recipient = ""
        recipientId = null
        savedIds = ""
        unitQuery = ""
        selectedUnit = null
        labelNote = null
        newUnitLabel = null
        unitHint = null
    }

    fun backToDesk() {
        step = ParcelStep.Desk
        handOverUnit = null
        clearReceive()
    }

    fun press(key: String) {
        // Any typing drops the label note. The selection follows the query, so it becomes null
        // unless the query exactly names an active unit.
        labelNote = null
        unitQuery += key
        selectedUnit = UnitFilter.exact(activeUnits, unitQuery)?.id
    }

    fun erase() {
        labelNote = null
        unitQuery = unitQuery.dropLast(1)
        selectedUnit = UnitFilter.exact(activeUnits, unitQuery)?.id
    }

    // The reset runs during composition, so a new index clears the form before anything below
    // reads it. The view also returns to the value openHanded asks for.
    if (shownIndex != index) {
        shownIndex = index
        step = ParcelStep.Desk
        view = if (openHanded) ParcelView.HANDED_VIEW else ParcelView.ALL
        handOverUnit = null
        clearReceive()
    }

    // Data is refreshed once each time this route enters composition.
    LaunchedEffect(Unit) { gate.refresh() }
    // A form error clears the toast, so the page comes back with the error shown instead of a
    // success confirmation.
    LaunchedEffect(parcels.formError) { if (parcels.formError != null) savedToast = null }

    // A short list with no query is shown whole; otherwise the unit filter narrows it.
    val matches = if (unitQuery.isEmpty() && activeUnits.size <= 8) activeUnits
    else UnitFilter.Index(activeUnits).matches(unitQuery)
    val exact = UnitFilter.exact(activeUnits, unitQuery)
    val picked = activeUnits.firstOrNull { it.id == selectedUnit }
    val chosen = when {
        // An exact match on the typed query wins unless a different unit was picked by tap. For
        // example, typing "12" when unit 12 exists selects it even if nothing was tapped.
        exact != null && (picked == null || picked.id == exact.id) -> exact
        // A tapped unit stays chosen only while the query is empty or still resolves to that same
        // unit. Typing a partial "1" after tapping unit 5 leaves nothing chosen.
        picked != null && (unitQuery.isEmpty() || exact?.id == picked.id) -> picked
        else -> null
    }

    val toast = savedToast
    // While the confirmation is up it replaces the whole page, and the early return skips the
    // tabs, dock and form.
    if (parcels.formError == null && toast != null) {
        // Splitting an empty string yields one empty item, so empties are dropped. A toast without
        // saved ids then falls back to the Queued stage.
        val ids = savedIds.split("\u0001").filter { it.isNotEmpty() }.toSet()
        val row = parcelJustSaved(parcels.pending, ids)
        val stage = row?.let { asMark(it.receiveStage, it.residentRead) } ?: SyncStage.Queued
        ConfirmToast(
            title = "Encomienda",
            stage = stage,
            onDismiss = {
                clearReceive()
                step = ParcelStep.Desk
            },
            message = toast,
            durationMillis = 6000,
        ) {
            TextButton(onClick = {
                clearReceive()
                step = ParcelStep.Receive
            }) { Text("Recibir encomienda") }
        }
        return
    }

    // ── The page ───────────────────────────────────────────────────────────

    val porteria = gate.porteria
    when (step) {
        ParcelStep.Desk, ParcelStep.History -> {
            ParcelTabs(step == ParcelStep.History, { step = ParcelStep.Desk }, { step = ParcelStep.History })
            notices()
            if (step == ParcelStep.History) {
                HistoryPage(
                    parcels.history,
                    porteria.showParcelHistory,
                    porteria.moreParcelHistory,
                    "Sin encomiendas",
                ) {
                    Icon(painterResource(R.drawable.ic_package_2), contentDescription = null)
                }
            } else {
                DeskPage(state, view, { view = it }, porteria.refreshHanded) {
                    handOverUnit = it
                    step = ParcelStep.HandOver
                }
            }
            PageDock(
                DockAction(
                    R.drawable.ic_add,
                    212,
                    "Recibir encomienda",
                    "encomienda-nueva",
                    null,
                    {
                        clearReceive()
                        step = ParcelStep.Receive
                    },
                    false,
                ),
            )
        }
        ParcelStep.Receive, ParcelStep.Details -> {
            TaskHeader("Recibir", R.drawable.ic_package_2, ::backToDesk)
            KeypadHidesNavBar()
            newUnitLabel?.let { label ->
                NewUnitSheet(
                    activeUnits,
                    label,
                    porter.newUnit,
                    porteria.createUnit,
                    { id, _ ->
                        selectedUnit = id
                        // The query is cleared so that chosen resolves to the new unit through the
                        // picked branch.
                        unitQuery = ""
                        unitHint = null
                        newUnitLabel = null
                    },
                    {
                        // On failure the sheet closes and its message is shown under the unit
                        // list.
                        unitHint = it
                        newUnitLabel = null
                    },
                    { newUnitLabel = null },
                )
            }
            notices()
            // Details without a chosen unit falls back to the unit picker, for example if the unit
            // stopped being active.
            if (step == ParcelStep.Details && chosen != null) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                    val people = porter.household.firstOrNull { it.unitId == chosen.id }?.people ?: emptyList()
                    RecipientStep(
                        chosen.label,
                        recipient,
                        recipientId,
                        people,
                        {
                            recipient = it
                            recipientId = null
                        },
                        { recipientId = it },
                    )
                    CourierStep(courier, parcels.courierHistory) { courierSaved = it }
                    parcels.formError?.let { NotSaved(it) }
                }
                val missing = parcelReceiveMissing(recipient, courier)
                // A missing-field message takes priority over the verb, and any form error turns
                // the action into a retry.
                val label = if (parcels.formError == null) missing ?: verbFor("Recibir", chosen.label) else "Reintentar"
                PageDock(
                    DockAction(
                        R.drawable.ic_check,
                        144,
                        label,
                        "encomienda-recibir",
                        "Aviso al residente al sincronizar",
                        {
                            // The dock action can still fire while busy, so this guard keeps one
                            // tap from saving twice.
                            if (!state.busy) {
                                // The returned ids are kept so the toast can find the saved row in
                                // pending and show its sync stage.
                                savedIds = gate.receiveParcel(chosen, recipient, recipientId, courier)
                                    .joinToString("\u0001")
                                savedToast = chosen.label
                            }
                        },
                        missing == null && !state.busy,
                    ),
                )
            } else {
                val fits = activeUnits.size <= 8
                // With 8 or fewer units this is the number of rows of three, rounded up and at
                // least 1. For example, 7 units give 3 rows and 0 units give 1 row.
                val rows = if (fits) ((activeUnits.size + 2) / 3).coerceAtLeast(1) else 1
                val note = labelNote
                // Units the scanned label points at, in the label's order.
                val labelUnits = (note?.choiceIds ?: emptyList()).mapNotNull { id ->
                    activeUnits.firstOrNull { it.id == id }
                }
                val noMatch = unitQuery.isNotEmpty() && matches.isEmpty()
                val shortcuts = @Composable {
                    activeUnits.chunked(3).forEach { line ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                            line.forEach { unit ->
                                ChoiceKey(unit.label, unit.id == selectedUnit, {
                                    // A shortcut tap starts a fresh pick. The query, label note
                                    // and any recipient typed for another unit are cleared.
                                    selectedUnit = unit.id
                                    unitQuery = ""
                                    labelNote = null
                                    recipient = ""
                                    recipientId = null
                                }, Modifier.weight(1f))
                            }
                        }
                    }
                }

                @Composable
                fun units(shown: List<SiteUnit>) {
                    Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                        // Only as many rows as the fixed box holds are drawn. Further matches are
                        // cut off.
                        shown.chunked(3).take(rows).forEach { line ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                                line.forEach { unit ->
                                    ChoiceKey(unit.label, unit.id == chosen?.id, {
                                        selectedUnit = unit.id
                                        unitQuery = ""
                                        // The label note stays while the tap is one of the label's
                                        // own units, so its choice list remains on screen.
                                        if (unit !in labelUnits) labelNote = null
                                    }, Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }

                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                    if (fits) shortcuts()
                    // The sheet opens prefilled with whatever was typed.
                    NewUnitButton(porter.newUnit, !state.busy, null) { newUnitLabel = unitQuery }
                    UnitField(unitQuery, chosen)
                    Box(
                        Modifier.fillMaxWidth().height(GuardSpace.sm * (rows - 1) + GuardSize.touch * rows),
                    ) {
                        when {
                            labelUnits.isNotEmpty() -> units(labelUnits)
                            note != null -> LabelNoteLine(note)
                            // With more than 8 units and no query, the box shows the shortcut keys
                            // in place of the hidden shortcut block.
                            unitQuery.isEmpty() && !fits -> shortcuts()
                            noMatch -> Text(
                                "Sin \u00ab" + unitQuery + "\u00bb",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // The single match is already the chosen unit.
                            chosen != null && matches.singleOrNull()?.id == chosen.id && unitQuery.isNotEmpty() -> {}
                            else -> units(matches)
                        }
                    }
                    unitHint?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { keys ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                            keys.forEach { key ->
                                ChoiceKey(key, false, { press(key) }, Modifier.weight(1f))
                            }
                        }
                    }
                    val tap = remember { BringIntoViewRequester() }
                    // The keypad's last row is scrolled into view once, when this picker first
                    // appears.
                    LaunchedEffect(tap) { tap.bringIntoView() }
                    Row(
                        Modifier.fillMaxWidth().bringIntoViewRequester(tap),
                        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                    ) {
                        Spacer(Modifier.weight(1f))
                        ChoiceKey("0", false, { press("0") }, Modifier.weight(1f))
                        PadIcon(Modifier.weight(1f), ::erase)
                    }
                    parcels.formError?.let { NotSaved(it) }
                }
                val label = if (parcels.formError == null) verbFor("Recibir", chosen?.label) else "Reintentar"
                PageDock(
                    DockAction(
                        R.drawable.ic_check,
                        144,
                        label,
                        "encomienda-recibir",
                        "Aviso al residente al sincronizar",
                        { if (chosen != null) step = ParcelStep.Details },
                        chosen != null && !state.busy,
                    ),
                )
            }
        }
        ParcelStep.HandOver -> {
            TaskHeader("Entregar", R.drawable.ic_package_2, ::backToDesk)
            notices()
            HandOverPage(state, gate, handOverUnit, ::backToDesk)
        }
    }
}
