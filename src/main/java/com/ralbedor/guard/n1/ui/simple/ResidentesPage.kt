/*
 * Renders the residents tab as a Compose screen. It first merges the downloaded household snapshot
 * with the locally queued edits into a HouseholdView, then picks one of three screens from
 * saveable state: the item editor, the sheet of the selected unit, or the searchable unit list.
 * The selected unit id, editor kind, editor item id and last saved client id are the only state
 * that moves control between those screens. HouseholdActions carries out refresh, save, undo,
 * review and photo loading. UnitSheet and Occupant only display data and report edit requests
 * upward as a pair of kind and optional item id.
 */
package com.ralbedor.guard.n1.ui.simple

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import cl.safedipro.guardia.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import com.ralbedor.guard.n1.porter.AuthorizedVisit
import com.ralbedor.guard.n1.porter.HouseholdChange
import com.ralbedor.guard.n1.porter.HouseholdOp
import com.ralbedor.guard.n1.porter.NewUnitResult
import com.ralbedor.guard.n1.ui.NewUnitSheet
import com.ralbedor.guard.n1.ui.GuardCard
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.loadPersonPhoto
import com.ralbedor.guard.n1.incident.CentralPhoneRules
import com.ralbedor.guard.n1.parcel.ParcelPendingRow
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.HouseholdEdit
import com.ralbedor.guard.n1.porter.HouseholdFields
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.HouseholdView
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.HouseholdActions
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.timeOfDay
import com.ralbedor.guard.n1.ui.shortClock
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Seccion de autorizados del sheet de unidad.
 */
@Composable
internal fun ColumnScope.UnitSheetAuthorized(now: UnitNow) {
  MesonCard(now.authorized) { AuthorizedRow(it) }
}

/**
 * Seccion de pendientes del sheet de unidad: una card por categoria
 * (encomiendas, visitas dentro) con el conteo y el detalle del registro
 * mas reciente.
 */
@Composable
internal fun ColumnScope.UnitSheetPending(now: UnitNow) {
  val parcels = now.parcels
  // An empty list yields null, so no parcel card appears. Otherwise the detail comes from the most
  // recently captured row, with a blank carrier dropped so only the time remains.
  val encomienda = parcels.maxByOrNull { it.capturedAt }?.let { row ->
    Triple(
      Categoria.ENCOMIENDA,
      if (parcels.size == 1) "1 encomienda" else "${parcels.size} encomiendas",
      listOfNotNull(
        row.carrier.takeIf { it.isNotBlank() },
        timeOfDay(row.capturedAt, ChileTime.ZONE),
      ).joinToString(" · "),
    )
  }

  val inside = now.inside
  val visita = inside.maxByOrNull { it.capturedAt }?.let { row ->
    Triple(
      Categoria.VISITA,
      if (inside.size == 1) "1 visita dentro" else "${inside.size} visitas dentro",
      listOfNotNull(
        row.name.takeIf { it.isNotBlank() },
        timeOfDay(row.capturedAt, ChileTime.ZONE),
      ).joinToString(" · "),
    )
  }

  // Empty categories are filtered out, so the card gets zero to two rows, parcels always first.
  MesonCard(listOfNotNull(encomienda, visita)) { item ->
    val (categoria, titulo, detalle) = item as Triple<Categoria, String, String>
    PendingRow(categoria, titulo, detalle)
  }
}
/**
 * Pestaña "Residentes": lista de deptos, ficha del depto seleccionado y
 * editor de sus ítems (personas, vehículos, estacionamientos y nombre).
 */
@Composable
internal fun ColumnScope.ResidentesPage(
    porter: PorteriaUiState,
    edits: List<HouseholdEdit>,
    actions: HouseholdActions,
    onBack: () -> Unit,
    sosAction: @Composable ColumnScope.() -> Unit,
    parcels: List<ParcelPendingRow>,
    createUnit: (suspend (String) -> NewUnitResult)? = null,
) {
    // Keyed on Unit, so the refresh is requested once each time the page enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { actions.refresh() }
    // Aplica sobre el snapshot los cambios locales pendientes: ADD agrega el
    // ítem con id `client:<clientId>` (o el del servidor si ya lo tiene), EDIT
    // lo reemplaza, DELETE lo quita y LABEL renombra el depto. Los rechazados
    // (Attention) solo se cuentan; los confirmados que el snapshot ya incluye
    // (`confirmedAtMs <= householdAt`) se omiten.
    val view = remember(porter.household, edits, porter.householdAt) {
        // If the snapshot has no timestamp or it fails to parse, this is null, and then no
        // confirmed edit is treated as already contained in the snapshot.
        val snapshotAtMs = porter.householdAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        // Working copy keyed by unit id; each applied edit replaces its unit here, so later edits
        // of the same unit build on earlier ones instead of on the raw snapshot.
        val overrides = porter.household.associateBy { it.unitId }.toMutableMap()
        // Maps item ids (server id or client stub) to the stage of the last edit that touched
        // them; the sheet reads it to draw sync marks.
        val itemStages = linkedMapOf<String, PorterSyncStage>()
        // Orden de prioridad: el estado menos avanzado representa al depto.
        val stageRank = listOf(
            PorterSyncStage.Local,
            PorterSyncStage.Sending,
            PorterSyncStage.Confirmed,
        )
        // One summary stage per unit, kept at the least advanced stage seen.
        val stageByUnit = linkedMapOf<String, PorterSyncStage>()
        // Counts of refused edits per unit; these edits are counted here but never applied to the
        // data.
        val refusedByUnit = linkedMapOf<String, Int>()
        // Maps an added item's stub key to the id it is shown under: the server id once known,
        // otherwise the stub itself.
        val clientToStub = linkedMapOf<String, String>()
        // Applied in creation order so an Add precedes any Edit or Delete that refers to the item
        // it created, through clientToStub.
        edits.sortedBy { it.createdAtMs }.forEach { edit ->
            when (edit.stage) {
                PorterSyncStage.Attention -> {
                    refusedByUnit.merge(edit.unitId, 1, Int::plus)
                    return@forEach
                }
                PorterSyncStage.Confirmed -> {
                    // A missing confirmedAtMs counts as 0, so when the snapshot time is known such
                    // an edit is always treated as already included. Example: confirmed at 1000
                    // with snapshot at 1500 is skipped; confirmed at 2000 is still applied.
                    val conciliated = snapshotAtMs != null && (edit.confirmedAtMs ?: 0L) <= snapshotAtMs
                    if (conciliated) return@forEach
                }
                else -> Unit
            }
            // Edits for a unit absent from the snapshot are dropped entirely, including their
            // stage.
            val base = overrides[edit.unitId] ?: return@forEach
            val existingStage = stageByUnit[edit.unitId]
            // Lower index wins. Example: a Sending edit followed by a Local edit leaves the unit
            // at Local; a Confirmed edit after a Local one leaves it at Local.
            stageByUnit[edit.unitId] =
                if (existingStage == null || stageRank.indexOf(edit.stage) < stageRank.indexOf(existingStage)) {
                    edit.stage
                } else {
                    existingStage
                }
            // Resolves a reference to an added item's stub to the server id when the Add already
            // has one, so edits land on the row that is actually shown.
            val targetId = edit.itemRef?.let { clientToStub[it] ?: it }
            when (edit.op) {
                // ADD inserta la fila nueva con id estable `client:<clientId>`
                // mientras el servidor no le asigne el suyo.
                HouseholdOp.Add -> {
                    val stub = "client:${edit.clientId}"
                    // Registered even when fields is null, so later edits can still resolve the
                    // stub.
                    clientToStub["client:${edit.clientId}"] = edit.serverItemId ?: stub
                    itemStages[edit.serverItemId ?: stub] = edit.stage
                    edit.fields?.let { fields ->
                        overrides[edit.unitId] = EntryGaps.put(base, edit.serverItemId ?: stub, fields)
                    }
                }
                HouseholdOp.Edit -> {
                    // The stage is recorded even if fields is null and nothing changes in the
                    // data.
                    targetId?.let { itemStages[it] = edit.stage }
                    targetId?.let { id -> edit.fields?.let { fields ->
                        overrides[edit.unitId] = EntryGaps.put(base, id, fields)
                    } }
                }
                // The id is removed from people, vehicles and parkings alike; with no targetId the
                // unit stays as it was.
                HouseholdOp.Remove -> targetId?.let { id ->
                    overrides[edit.unitId] = base.copy(
                        people = base.people.filter { it.id != id },
                        vehicles = base.vehicles.filter { it.id != id },
                        parkings = base.parkings.filter { it.id != id },
                    )
                }
                // LABEL aplica el texto como nombre del depto.
                HouseholdOp.UpdateUnit -> (edit.fields as? HouseholdFields.Label)?.let { label ->
                    overrides[edit.unitId] = base.copy(unitLabel = label.label)
                }
            }
        }
        // Units keep the snapshot order. getValue cannot miss here, because overrides was seeded
        // from the same list.
        HouseholdView(
            porter.household.mapTo(ArrayList()) { overrides.getValue(it.unitId) },
            itemStages,
            stageByUnit,
            refusedByUnit,
        )
    }
    val scope = rememberCoroutineScope()
    var selectedUnitId by rememberSaveable { mutableStateOf<String?>(null) }
    // A non-null kind opens the editor for the selected unit; setting it back to null returns to
    // the sheet.
    var editorKind by rememberSaveable { mutableStateOf<EditKind?>(null) }
    var editorItemId by rememberSaveable { mutableStateOf<String?>(null) }
    // clientId del último envío; su fila permite deshacerlo.
    var editorClientId by rememberSaveable { mutableStateOf<String?>(null) }
    // Resolved from the merged view, so the sheet shows pending local changes. If the unit
    // vanishes from the snapshot, selected becomes null and the list is shown again.
    val selected = view.units.firstOrNull { it.unitId == selectedUnitId }
    val editor = selected?.let { unit ->
        val kind = editorKind ?: return@let null
        val targetId = editorItemId
        // For Label the stored item id is ignored; the editor is prefilled with the current,
        // possibly locally renamed, label.
        if (kind == EditKind.Label) return@let ItemEditor(
            unit.unitId, kind, null,
            HouseholdFields.Label(unit.unitLabel),
        )
        // Sin ítem elegido: alta desde cero.
        if (targetId == null) return@let ItemEditor(unit.unitId, kind)
        // Prefill del ítem editado; si ya no existe, no hay editor.
        val prefill = unit.people.firstOrNull { it.id == targetId }?.let { person ->
            HouseholdFields.Person(person.fullName, person.docType, person.docNumber, person.relation, person.phone)
        } ?: unit.vehicles.firstOrNull { it.id == targetId }?.let { vh ->
            HouseholdFields.Vehicle(vh.plate, vh.make, vh.model, vh.color)
        } ?: unit.parkings.firstOrNull { it.id == targetId }?.let { pk ->
            HouseholdFields.Parking(pk.code)
        }
        // The prefill comes from whichever list contains the id, whatever the editor kind is. If
        // the item is gone, editor is null and the sheet is shown even though editorKind is still
        // set.
        prefill?.let { ItemEditor(unit.unitId, kind, targetId, it) }
    }
    // Enabled only while the sheet is visible without the editor, so back from the sheet returns
    // to the list.
    BackHandler(selected != null && editor == null) { selectedUnitId = null }
    if (selected != null && editor != null) {
        ItemEditorPage(
            editor,
            { request ->
                scope.launch {
                    val (op, fields) = request
                    val itemRef = editor.itemId.takeIf { editor.kind != EditKind.Label }
                    val change = HouseholdChange(editor.unitId, op, itemRef, fields, editor.current)
                    // save suspends and returns the client id of the queued edit. The editor
                    // closes only after it returns, and the undo row is tied to that id.
                    editorClientId = actions.save(change)
                    editorKind = null
                    editorItemId = null
                }
            },
            { editorKind = null; editorItemId = null },
        )
        // The early return keeps the sheet and the list from composing under the editor.
        return
    }
    if (selected != null) {
        TaskHeader("Residentes", null, { selectedUnitId = null })
        sosAction()

        val unit = selected
        val unitId = unit.unitId
        // The undo row lasts only while that edit is still in the edits list and belongs to this
        // unit. After the queue drops it, the row disappears even though editorClientId still
        // holds the id.
        val pendingEdit = edits.firstOrNull { it.clientId == editorClientId && it.unitId == unitId }
        if (pendingEdit != null) {
            EditUndoRow(
                pendingEdit,
                {
                    actions.undo(pendingEdit)
                    editorClientId = null
                },
            )
        }

        // Cambios de este depto rechazados por el servidor.
        val refusedHere = view.refused[unitId] ?: 0
        // Opens review for the whole unit, not for a single refused edit.
        if (refusedHere > 0) {
            EditRefusedRow({ actions.review(unit) })
        }

        // Operación del día del depto: encomiendas sin retirar, visitas
        // adentro y visitas autorizadas.
        val unitParcels = parcels.filterTo(ArrayList()) { parcel ->
            parcel.collectStage == null &&
                (parcel.unitId?.let { it == unitId }
                    ?: (parcel.unitLabel?.let { it == unit.unitLabel } ?: false))
        }
        // Visits inside use the same rule as parcels: match by unit id, falling back to the label
        // only when the visit has no id.
        val unitParked = porter.inside.filterTo(ArrayList()) { visit ->
            visit.unitId?.let { it == unitId }
                ?: (visit.unitLabel?.let { it == unit.unitLabel } ?: false)
        }
        // Authorized visits are matched by unit id only, with no label fallback.
        val unitExpected = porter.authorized
            .map { it.visit }
            .filterTo(ArrayList()) { it.unitId == unitId }
        // A null onEdit makes the sheet read-only; it is passed only when porter.householdCanEdit
        // is true.
        UnitSheet(
            selected,
            UnitNow(unitParcels, unitParked, unitExpected),
            actions.photo,
            view.itemStages,
            if (porter.householdCanEdit)
                { (kind, itemId): Pair<EditKind, String?> -> editorKind = kind; editorItemId = itemId } else null,
        )
        return
    }

    TaskHeader("Residentes", R.drawable.ic_home, onBack)
    sosAction()

    // A unit missing from the list is created through the new-unit sheet, and then opened.
    if (createUnit != null) {
        var creating by rememberSaveable { mutableStateOf(false) }
        var created by rememberSaveable { mutableStateOf<String?>(null) }
        AddAction("Nuevo depto", R.drawable.ic_add, "residentes-nuevo-depto") { creating = true; created = null }
        created?.let { Text(it, modifier = Modifier.testTag("residentes-nuevo-aviso")) }
        if (creating) {
            NewUnitSheet(
                porter.units, "", porter.newUnit, createUnit,
                { id, notice -> creating = false; created = notice; actions.refresh(); selectedUnitId = id },
                { notice -> creating = false; created = notice },
                { creating = false },
            )
        }
    }

    // La lista se arma siempre desde el snapshot con los cambios locales aplicados.
    UnitList(
        porter = porter.copy(household = view.units),
        onRefresh = actions.refresh,
        onSelect = { selectedUnitId = it.unitId },
    )
}

/**
 * Shows the retry error, the empty notice, or the filtered and sorted unit list, and reports the
 * tapped unit through onSelect.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun UnitList(
    porter: PorteriaUiState,
    onRefresh: () -> Unit,
    onSelect: (HouseholdUnit) -> Unit,
) {
    // Empty with no householdAt means the list was never downloaded. Empty with a timestamp means
    // the building really has no units.
    val units = porter.household
    // Catálogo aún no descargado: error con acción de reintento.
    if (units.isEmpty() && porter.householdAt == null) {
        ErrorPanel(
            "Sin lista",
            "Reintentar",
            R.drawable.ic_refresh,
            onRefresh,
            Modifier.fillMaxWidth(),
            R.drawable.ic_cloud_off,
        )
        return
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        // The count is always the full catalog size and does not change with the search; none for
        // an empty household. 1 gives "1 depto", 3 gives "3 deptos".
        val count = porter.household.size
        if (count > 0) {
            StatusChip("$count " + if (count == 1) "depto" else "deptos", R.drawable.ic_home, Tone.Neutral, Modifier.testTag("residentes-cuenta"))
        }
        // When the list was read; a warning switches to the cloud-off icon and the Warn tone.
        porter.householdAt?.let {
            StatusChip(
                ("Lista " + (shortClock(it, ChileTime.ZONE) ?: "")).trim(),
                if (porter.householdWarning != null) R.drawable.ic_cloud_off else R.drawable.ic_schedule,
                if (porter.householdWarning != null) Tone.Warn else Tone.Neutral,
            )
        }
    }
    if (units.isEmpty()) {
        Notice("Sin deptos", R.drawable.ic_home, Tone.Neutral, "residentes-vacio")
        return
    }
    // Búsqueda local sobre el catálogo ya cargado (depto, patente, documento, nombre).
    var query by rememberSaveable { mutableStateOf("") }
    // The query is created after the early returns, so it exists only while there are units to
    // search.
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = GuardSize.touch),
        label = { Text(text = "Buscar") },
        leadingIcon = { Icon(painter = painterResource(R.drawable.ic_search), contentDescription = null) },
        singleLine = true,
    )
    // Recomputed only when the query or the units change. Every match is normalized with
    // EntryGaps.key or EntryGaps.words on both sides, so case and formatting follow those helpers.
    val shown = remember(query, units) {
        val typed = EntryGaps.key(query)
        val words = EntryGaps.words(query)
        // A unit matches on any one of these: its label contains the key, a plate starts with it,
        // a document starts with it, or the name matches word by word.
        fun matches(unit: HouseholdUnit): Boolean =
            EntryGaps.key(unit.unitLabel).contains(typed) ||
                unit.vehicles.any { EntryGaps.key(it.plate).startsWith(typed) } ||
                unit.people.any { person ->
                    // Documento por prefijo, desde 4 caracteres.
                    val doc = EntryGaps.key(person.docNumber)
                    // The four-character minimum keeps short inputs from matching many documents;
                    // a three-character query can still match through names.
                    if (typed.length >= 4 && doc.startsWith(typed)) return@any true
                    // Cada palabra escrita debe abrir alguna palabra del nombre.
                    val nameWords = EntryGaps.words(person.fullName)
                    // If the query yields the words mar and sil and the name yields maria, silva
                    // and rojas, the person matches. The words mar and per do not, because per
                    // opens no word of the name.
                    words.isEmpty() || words.all { w -> nameWords.any { it.startsWith(w) } }
                }
        (if (typed.isEmpty()) units else units.filter(::matches)).sortedWith(EntryGaps.unitOrder)
    }
    if (shown.isEmpty()) {
        Notice("Sin resultados", R.drawable.ic_search, Tone.Neutral, "residentes-sin-resultados")
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        shown.forEach { unit -> UnitRow(unit) { onSelect(unit) } }
    }
}

/**
 * One tappable row per unit showing only its label. The test tag carries the unit id, and the
 * button role is exposed to accessibility services.
 */
@Composable
fun UnitRow(unit: HouseholdUnit, onClick: () -> Unit) {
    val unitId = unit.unitId
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GuardSize.touch)
            .testTag("residentes-depto-$unitId")
            .semantics { role = Role.Button },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(GuardSize.hairline, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Text(
            text = unit.unitLabel,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md),
        )
    }
}

/** Ficha del depto: nombre, gente, autorizados, vehículos y operación del día. */
@Composable
fun UnitSheet(
    unit: HouseholdUnit,
    now: UnitNow,
    photo: suspend (personId: String, etag: String?) -> Any?,
    itemStages: LinkedHashMap<String, PorterSyncStage>,
    onEdit: ((Pair<EditKind, String?>) -> Unit)?,
) {
    Text(
        text = unit.unitLabel,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(horizontal = GuardSpace.xs).semantics { heading() },
    )

    // The combined empty notice appears only in read-only mode. When editing is allowed, the
    // sections still show so items can be added.
    val emptyHousehold = unit.people.isEmpty() && unit.vehicles.isEmpty() && unit.parkings.isEmpty()
    val emptyOperation = now.parcels.isEmpty() && now.inside.isEmpty() && now.authorized.isEmpty()
    if (onEdit == null && emptyHousehold && emptyOperation) {
        Notice("Sin datos", R.drawable.ic_home, Tone.Neutral, "ficha-vacia")
        return
    }

    // In edit mode this section shows even with no people, so the add-person action is always
    // reachable.
    if (unit.people.isNotEmpty() || onEdit != null) MesonSection("Viven aquí") {
        unit.people.forEach { person ->
            Occupant(
                person,
                photo,
                itemStages[person.id],
                onEdit?.let { edit -> { edit(EditKind.Person to person.id) } },
            )
        }
        if (onEdit != null) {
            AddAction(
                label = "Agregar persona",
                icon = R.drawable.ic_person,
                testTag = "ficha-agregar-persona",
                onClick = { onEdit(EditKind.Person to null) },
            )
        }
    }
    // Shows only a count of authorized visits, not their details.
    if (now.authorized.isNotEmpty()) MesonSection("Autorizados") {
        Text(
            text = "Visitas autorizadas: ${now.authorized.size}",
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    // Parkings are listed as plain text with no edit action or sync mark, and no add action is
    // offered here for vehicles or parkings.
    if (unit.vehicles.isNotEmpty() || unit.parkings.isNotEmpty() || onEdit != null) MesonSection("Vehículos") {
        unit.vehicles.forEach { vehicle ->
            PlateChip(vehicle.plate.orEmpty())
            // The mark appears only if some applied local edit touched this vehicle's id.
            itemStages[vehicle.id]?.let { EditMark(it, "ficha-marca-${vehicle.id}") }
            onEdit?.let { edit ->
                EditAction("Editar", vehicle.id) { edit(EditKind.Vehicle to vehicle.id) }
            }
        }
        unit.parkings.forEach { parking ->
            Text(text = parking.code.orEmpty(), style = MaterialTheme.typography.bodyLarge)
        }
    }
    // Counts are shown only for categories that are not empty; with all three empty the section is
    // omitted.
    if (now.parcels.isNotEmpty() || now.inside.isNotEmpty() || now.authorized.isNotEmpty()) {
        MesonSection("Ahora") {
            if (now.parcels.isNotEmpty()) {
                Text(text = "Encomiendas: ${now.parcels.size}", style = MaterialTheme.typography.bodyLarge)
            }
            if (now.inside.isNotEmpty()) {
                Text(text = "Adentro: ${now.inside.size}", style = MaterialTheme.typography.bodyLarge)
            }
            if (now.authorized.isNotEmpty()) {
                Text(text = "Autorizados: ${now.authorized.size}", style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
    // Passes the unit id as the item id. The editor ignores it for Label and prefills the current
    // label instead.
    if (onEdit != null) {
        AddAction(
            icon = R.drawable.ic_edit,
            label = "Cambiar nombre",
            testTag = "ficha-cambiar-nombre",
            onClick = { onEdit(EditKind.Label to unit.unitId) },
        )
    }
}

/**
 * Full-width outline BigAction with a caller-supplied test tag, used for the add and rename
 * actions.
 */
@Composable
fun AddAction(label: String, icon: Int, testTag: String, onClick: () -> Unit) {
    BigAction(
        label,
        icon,
        onClick,
        Modifier.fillMaxWidth().testTag(testTag),
        BigActionStyle.Outline,
        false,
    )
}

/**
 * Same outline action with a fixed edit icon and an item-specific test tag, so each edit button
 * can be found by item id.
 */
@Composable
fun EditAction(label: String, itemId: String, onClick: () -> Unit) {
    BigAction(
        label,
        R.drawable.ic_edit,
        onClick,
        Modifier.fillMaxWidth().testTag("ficha-editar-$itemId"),
        BigActionStyle.Outline,
        false,
    )
}

/** Fila de una persona del depto: foto, nombre, parentesco, llamada y edición. */
@Composable
fun Occupant(
    person: HouseholdPerson,
    photo: suspend (personId: String, etag: String?) -> Any?,
    stage: PorterSyncStage?,
    onEdit: (() -> Unit)?,
) {
    // Used to start the dialer activity from the call button.
    val context = LocalContext.current
    // Normalized once per composition. A null result, from a missing or unusable number, hides the
    // call button.
    val dial = person.phone?.let { CentralPhoneRules.normalize(it) }
    val personId = person.id
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("ficha-persona-$personId")
            .padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val etag = person.photoEtag
            // The photo loader runs only when an etag is present; without one a generic teal
            // person tile is shown.
            if (etag != null) {
                PersonPhoto(person, etag, photo)
            } else {
                val teal = LocalGuardStatus.current.tiles.teal
                IconTile(R.drawable.ic_person, teal.container, teal.content)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
            ) {
                Text(
                    text = person.fullName,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank relations are hidden the same way as missing ones.
                person.relation?.takeIf { it.isNotBlank() }?.let { relation ->
                    Text(
                        text = relation,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // El teléfono se muestra solo cuando la ficha es editable.
                if (onEdit != null) {
                    person.phone?.takeIf { it.isNotBlank() }?.let { phone ->
                        Text(
                            text = phone,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            if (dial != null) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                BigAction(
                    "Llamar",
                    R.drawable.ic_call,
                    { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$dial"))) },
                    Modifier.testTag("ficha-llamar-$personId"),
                    BigActionStyle.Outline,
                    false,
                )
            }
        }
        // The sync mark reflects the stage of the last applied local edit for this person.
        if (stage != null) {
            EditMark(stage, "ficha-marca-$personId")
        }
        if (onEdit != null) {
            EditAction("Editar", personId, onEdit)
        }
    }
}

/**
 * Bordered chip showing a plate as given. Callers pass an empty string when the plate is null,
 * which draws an empty chip.
 */
@Composable
fun PlateChip(plate: String) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(GuardSize.stroke, MaterialTheme.colorScheme.onSurface),
    ) {
        Text(
            text = plate,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = GuardSpace.sm, vertical = GuardSpace.xs),
        )
    }
}

/** A person's photo by its etag; the teal person tile stands in until (or unless) it loads. */
@Composable
private fun PersonPhoto(person: HouseholdPerson, etag: String, photo: suspend (personId: String, etag: String?) -> Any?) {
    val image by produceState<ImageBitmap?>(null, person.id, etag) {
        loadPersonPhoto(person, etag) { id, tag -> photo(id, tag) as? ByteArray }
    }
    val shown = image
    if (shown != null) {
        Image(shown, contentDescription = person.fullName, modifier = Modifier.size(GuardSize.iconButton))
    } else {
        val teal = LocalGuardStatus.current.tiles.teal
        IconTile(R.drawable.ic_person, teal.container, teal.content)
    }
}

/** A card with an icon tile and one line of words. */
@Composable
private fun Notice(words: String, icon: Int, tone: Tone, tag: String) {
    GuardCard(modifier = Modifier.testTag(tag)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            IconTile(icon, tone)
            Text(words, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** One pending category of the unit: its tile, count and the latest row's detail. */
@Composable
private fun PendingRow(categoria: Categoria, titulo: String, detalle: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        CategoryTile(categoria)
        Column(Modifier.weight(1f)) {
            Text(titulo, style = MaterialTheme.typography.titleSmall)
            if (detalle.isNotEmpty()) {
                Text(detalle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** One authorized visit of the unit: the visitor and the plate, when there is one. */
@Composable
private fun AuthorizedRow(visit: Any?) {
    val authorized = visit as AuthorizedVisit
    Text(
        listOfNotNull(authorized.visitorName, authorized.plate).joinToString(" · "),
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md),
    )
}

/** The gate's way to the residents, the visit history and the residents' requests. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ResidentLinks(onPage: (GatePage) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm), verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
        BigAction("Residentes", R.drawable.ic_home, { onPage(GatePage.Residents) }, Modifier.testTag("porteria-residentes"), BigActionStyle.Outline, false)
        BigAction("Historial", R.drawable.ic_schedule, { onPage(GatePage.History) }, Modifier.testTag("porteria-historial"), BigActionStyle.Outline, false)
        BigAction("Solicitudes", R.drawable.ic_person_add, { onPage(GatePage.ResidentRequests) }, Modifier.testTag("porteria-solicitudes"), BigActionStyle.Outline, false)
    }
}
