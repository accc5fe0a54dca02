/*
 * Builds a guard's parcel desk screen. It lists parcels waiting at the desk, receives new parcels
 * through a unit keypad or a label reading plus recipient and courier details, and opens the
 * hand-over of a desk group. EncomiendaRoute holds the saveable receive state and switches on
 * ParcelStep between DeskPage, the unit pad, the details form and HandOverPage. It reads data from
 * DutyUiState and sends actions out through ParcelActions and GateActions. After a receive, the
 * returned keys and the unit label stay in saved state, and a confirm toast replaces the page
 * until it is dismissed. The smaller composables draw keys, chips and fields and report edits
 * through callbacks, while the EncomiendaRoute-prefixed helpers do similar clearing, picking and
 * digit typing on MutableState holders passed in.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import cl.safedipro.guardia.R
import androidx.compose.foundation.ExperimentalFoundationApi
import com.ralbedor.guard.n1.parcel.CourierDraft
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.KnownVisitor
import com.ralbedor.guard.n1.porter.NewUnitMode
import com.ralbedor.guard.n1.parcel.ParcelBook
import com.ralbedor.guard.n1.parcel.ParcelDeskGroup
import com.ralbedor.guard.n1.parcel.ParcelPendingRow
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.porter.UnitFilter
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.EmptyState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.NewUnitSheet
import com.ralbedor.guard.n1.ui.RutDots
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.rememberRutTyping
import com.ralbedor.guard.n1.ui.timeOfDay

// A leading unit word ("departamento", "depto", "dpto"), an optional dot and the
// whitespace after it.
val UNIT_WORD_PREFIX = Regex("^(departamento|depto|dpto)\\.?\\s+", RegexOption.IGNORE_CASE)

/**
 * A pad key or unit choice: a surface at least GuardSize.touch tall, an optional primary-tinted
 * icon and the label. When selected, the border is the thicker stroke in the primary colour;
 * otherwise it is a hairline in the outline-variant colour. The caller passes the modifier,
 * usually a weight, so that keys in one row share the width equally.
 */
@Composable
fun ChoiceKey(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: Int? = null,
    iconDescription: String? = null,
) {
    copyRule({ label })
    val main = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        // The touch size is a floor, not a fixed height.
        modifier = modifier
            .heightIn(min = GuardSize.touch)
            .semantics {
                // Reports the selection to accessibility services, because otherwise only the
                // border colour shows it.
                this.selected = selected
                // The icon below is drawn with no description, so a description is attached here,
                // and only when there is both an icon and a text for it.
                if (icon != null && iconDescription != null) contentDescription = iconDescription
            },
        shape = MaterialTheme.shapes.small,
        color = main.surfaceContainer,
        contentColor = main.onSurface,
        border = BorderStroke(
            if (selected) GuardSize.stroke else GuardSize.hairline,
            if (selected) main.primary else main.outlineVariant,
        ),
    ) {
        // Horizontal padding keeps the icon and label off the border, and spacedBy puts an even
        // gap between them.
        Row(
            modifier = Modifier.padding(horizontal = GuardSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(
                    painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(GuardSize.iconSmall),
                    tint = main.primary,
                )
            }
            Text(label, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * A collector option. [regular] marks the saved collector's chip, drawn in the
 * agent colours; [selected] marks the chip matching the typed name.
 */
@Composable
fun CollectorChip(
    label: String,
    regular: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val main = MaterialTheme.colorScheme
    val status = LocalGuardStatus.current
    // Regular chips use the agent line colour for the border and the agent background; all other
    // chips use the neutral outline and surface colours.
    val tint = if (regular) status.agentLine else main.outlineVariant
    Surface(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = GuardSize.touch)
            .semantics { this.selected = selected },
        shape = MaterialTheme.shapes.small,
        color = if (regular) status.agentBg else main.surfaceContainer,
        contentColor = main.onSurface,
        border = BorderStroke(GuardSize.hairline, tint),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = GuardSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.labelLarge)
            // The check icon appears only on the selected chip, after a spacer, and it uses the
            // agent line colour even on a non-regular chip.
            if (selected) {
                Spacer(Modifier.width(GuardSpace.sm))
                Icon(
                    painterResource(R.drawable.ic_check_circle),
                    contentDescription = null,
                    modifier = Modifier.size(GuardSize.iconSmall),
                    tint = status.agentLine,
                )
            }
        }
    }
}

/**
 * The person collecting the parcel: RUT, name (with a shortcut chip for the
 * regular collector, if any) and an observation field.
 */
@Composable
fun CollectorPicker(
    collectorName: String,
    regular: String?,
    onCollectorChange: (String) -> Unit,
    rutText: String,
    onRutChange: (String) -> Unit,
    rutBlocked: Boolean,
    observation: String,
    onObservationChange: (String) -> Unit,
) {
    // Remembered focus handle for the name field, so the "Otra persona" chip can move the cursor
    // there after clearing the name.
    val nameFocus = remember { FocusRequester() }
    copyRule({ "Quién retira" })
    Text("Quién retira", style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = GuardSpace.sm).semantics { heading() })
    // Only a non-blank RUT that fails to parse is flagged.
    val rutInvalid = rutText.isNotBlank() && Rut.parse(rutText) == null
    // The field shows typing.shown(rutText, true) and sends each edit through typing.type before
    // onRutChange, so the caller stores what type returns rather than the raw keystrokes; RutDots
    // only changes how the text is drawn.
    val typing = rememberRutTyping()
    OutlinedTextField(
        value = typing.shown(rutText, true),
        onValueChange = { onRutChange(typing.type(it, true)) },
        modifier = Modifier.fillMaxWidth().testTag("encomienda-rut"),
        textStyle = MaterialTheme.typography.headlineSmall,
        label = { Text("RUT del retiro") },
        isError = rutInvalid,
        visualTransformation = RutDots,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
        singleLine = true,
        shape = MaterialTheme.shapes.small,
    )
    // The blocked notice depends only on rutBlocked from the caller; it does not disable any field
    // below.
    if (rutBlocked) {
        Text("Persona bloqueada", style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.error)
    }
    OutlinedTextField(
        value = collectorName,
        onValueChange = onCollectorChange,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(nameFocus)
            .testTag("encomienda-nombre"),
        textStyle = MaterialTheme.typography.headlineSmall,
        label = { Text("Nombre") },
        singleLine = true,
        shape = MaterialTheme.shapes.small,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The regular collector's chip is drawn only when regular is non-null. It is selected when
        // the trimmed typed name equals it exactly, for example " X " against "X". weight(1f, fill
        // = false) lets a long name shrink inside the row without stretching a short one.
        regular?.let { name ->
            CollectorChip(
                label = name,
                regular = true,
                selected = collectorName.trim() == name,
                onClick = { onCollectorChange(name) },
                modifier = Modifier.weight(1f, fill = false),
            )
        }
        // Clears the name and moves focus to the name field.
        CollectorChip(
            label = "Otra persona",
            regular = false,
            selected = false,
            onClick = { onCollectorChange(""); nameFocus.requestFocus() },
        )
    }
    OutlinedTextField(
        value = observation,
        onValueChange = onObservationChange,
        modifier = Modifier.fillMaxWidth().testTag("encomienda-observacion"),
        label = { Text("Nota para el residente (opcional)") },
        singleLine = true,
        shape = MaterialTheme.shapes.small,
    )
    // A fixed hint row with a clock icon and text; no time value is shown.
    Row(
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(R.drawable.ic_schedule), contentDescription = null,
            modifier = Modifier.size(GuardSize.iconSmall),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("En el teléfono", style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * One pending parcel as a desk row. The title is the trimmed unit label, or "Encomienda" when the
 * label is null or blank. The subtitle joins the courier line, the carrier (dropped when blank)
 * and the capture time in the Chile zone with middle dots, skipping nulls. When onTake is null, no
 * trailing key is drawn.
 */
@Composable
fun EncomiendaRow(
    row: ParcelPendingRow,
    canSelect: Boolean,
    onTake: (() -> Unit)?,
) {
    MesonRow(
        categoria = Categoria.ENCOMIENDA,
        title = row.unitLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "Encomienda",
        subtitle = listOfNotNull(row.courierLine, row.carrier.ifBlank { null }, timeOfDay(row.capturedAt, ChileTime.ZONE)).joinToString(" \u00b7 "),
        modifier = Modifier.testTag("encomienda-${row.key}"),
        trailing =
            onTake?.let { take ->
                {
                    // The key is enabled only when the caller allows selection and the row has no
                    // collect stage yet.
                    ParcelTake(enabled = canSelect && row.canTakeFromDesk, onTake = take)
                }
            },
    )
}

/**
 * One desk group as a row: a headline from the unit label, a detail line with the courier, the
 * parcel count and a time, and trailing the count plus an optional Entregar key. The time is the
 * capture time of the first parcel in the group.
 */
@Composable
fun DeskGroupRow(
    group: ParcelDeskGroup,
    canSelect: Boolean,
    onTakeDesk: (() -> Unit)?,
) {
    // Colour for the trailing count number.
    val onWarnContainer = LocalGuardStatus.current.onWarnContainer
    // Un rótulo que empieza con dígito se muestra como departamento.
    val headline =
        group.unitLabel?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { if (it.first().isDigit()) "Depto $it" else it }
            ?: "Encomienda"
    // Takes the first parcel that has a courier line and keeps only its text before " · ",
    // dropping it if blank; for example "A · B" gives "A", and " · B" gives null.
    val courier =
        group.parcels.firstNotNullOfOrNull { it.courierLine }
            ?.substringBefore(" · ")
            ?.takeIf { it.isNotBlank() }
    val size = group.parcels.size
    // For example, a size of 1 gives "1 encomienda" and a size of 3 gives "3 encomiendas".
    val count = if (size == 1) "1 encomienda" else "$size encomiendas"
    // Nulls are skipped, so with no courier the line reads "3 encomiendas · <time>".
    val detail =
        listOfNotNull(
            courier,
            count,
            timeOfDay(group.parcels.first().capturedAt, ChileTime.ZONE),
        ).joinToString(" · ")
    // The Entregar key shows only when onTakeDesk is given, and it is enabled when the caller
    // allows selection and at least one parcel in the group can still be taken from the desk.
    MesonRow(
        categoria = Categoria.ENCOMIENDA,
        title = headline,
        subtitle = detail,
        modifier = Modifier.testTag("encomienda-fila-${group.key}"),
        trailing = {
            Text(
                text = "${group.parcels.size}",
                color = onWarnContainer,
            )
            onTakeDesk?.let { take ->
                ParcelTake(enabled = canSelect && group.parcels.any { it.canTakeFromDesk }, onTake = take)
            }
        },
    )
}

/**
 * Draws the desk for one ParcelView: the view chips with their counts, the attention rows, the
 * searchable desk groups and the recent handed-over list. The branches return early, so the handed
 * view never shows the search field or the groups. deliverDesk receives the group whose Entregar
 * key was pressed.
 */
@Composable
fun DeskPage(
    state: DutyUiState,
    view: ParcelView,
    setParcelView: (ParcelView) -> Unit,
    undo: () -> Unit,
    deliverDesk: (ParcelDeskGroup) -> Unit,
) {
    // Keyed on Unit, so undo runs once when the page enters composition, not on every
    // recomposition; EncomiendaRoute passes refreshHanded here.
    LaunchedEffect(Unit) {
        undo()
    }
    val parcels = state.parcels
    // Groups are built from the pending parcels on each composition.
    val deskGroups = ParcelBook.deskGroups(parcels.pending)
    val attentionParcels = parcels.pending.filter { it.collectStage == PorterSyncStage.Attention }
    // The search text survives configuration changes for as long as this page stays in the
    // composition.
    var query by rememberSaveable { mutableStateOf("") }
    parcels.formError?.let { NotSaved(it) }
    // Counts parcels, not groups; for example, two groups of 2 and 3 give 5.
    val toGive = deskGroups.sumOf { it.parcels.size }
    // Handed parcels are split by the voided flag, so the two counts together cover every handed
    // row.
    val handedOverCount = parcels.handed.count { !it.voided }
    val voidedCount = parcels.handed.count { it.voided }
    ParcelViews(
        chosen = view,
        atDesk = toGive,
        handed = handedOverCount,
        voided = voidedCount,
        onPick = setParcelView,
    )
    if (view != ParcelView.AT_DESK) {
        // Las encomiendas que requieren atención se muestran fuera de la vista de mesón.
        attentionParcels.forEach { attentionRow ->
            HandoverRow(row = attentionRow)
        }
        // The handed view shows the attention rows, then the recent list, and returns before the
        // desk list.
        if (view == ParcelView.HANDED_VIEW) {
            RecentLeft(parcels, view, undo)
            return
        }
    }
    // With nothing at the desk, the search field is skipped. Only the ALL view still appends the
    // recent list, while AT_DESK shows just the empty state.
    if (deskGroups.isEmpty()) {
        EmptyState("Nada por entregar")
        if (view == ParcelView.ALL) {
            RecentLeft(parcels, view, undo)
        }
        return
    }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.touch)
                .testTag("encomienda-buscar"),
        label = { Text("Buscar por departamento") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
    )
    // An empty trimmed query keeps every group. Otherwise the match is a case-insensitive
    // substring of the unit label, so "12" matches both "112" and "1203"; a group with a null
    // label matches no non-empty query.
    val needle = query.trim()
    val groups =
        if (needle.isEmpty()) {
            deskGroups
        } else {
            deskGroups.filter { group ->
                group.unitLabel.orEmpty().contains(needle, ignoreCase = true)
            }
        }
    // "Sin resultados" appears only when the query filtered out every group.
    if (deskGroups.isNotEmpty() && groups.isEmpty()) {
        EmptyState("Sin resultados")
    }
    if (groups.isNotEmpty()) {
        // The cast matches the list passed as items, which holds only ParcelDeskGroup values;
        // selection is always allowed here.
        MesonCard(items = groups) { group ->
            DeskGroupRow(
                group = group as ParcelDeskGroup,
                canSelect = true,
                onTakeDesk = { deliverDesk(group) },
            )
        }
    }
    // In the ALL view, the recent handed-over list follows the desk groups.
    if (view == ParcelView.ALL) {
        RecentLeft(parcels, view, undo)
    }
}

/**
 * The whole parcel page. It keeps its step, view, receive fields and toast in rememberSaveable
 * state, and draws one of the desk and history tabs, the unit pad, the details form or the
 * hand-over page. A receive goes from the pad (Receive) to the form (Details) to the confirm
 * toast. A change of index resets everything to the desk.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.EncomiendaRoute(
    state: DutyUiState,
    gate: GateActions,
    parcel: ParcelActions,
    notices: @Composable ColumnScope.() -> Unit,
    /** Opens the desk on the handed-over view instead of all parcels. */
    openHanded: Boolean = false,
    /** A new value resets the page to the desk. */
    index: Int = 0,
) {
    val parcels = state.parcels
    val porter = state.porter
    // Units come from the parcel state, falling back to the porter's units when that list is
    // empty; only active units are offered anywhere below.
    val units = parcels.units.ifEmpty { porter.units }
    val activeUnits = units.filter { it.active }

    var step by rememberSaveable { mutableStateOf(ParcelStep.Desk) }
    var view by rememberSaveable { mutableStateOf(if (openHanded) ParcelView.HANDED_VIEW else ParcelView.ALL) }
    // Key of the desk group chosen for hand-over; DeskPage sets it, and HandOverPage reads it as
    // an empty string when it is null.
    var handOverUnit by rememberSaveable { mutableStateOf<String?>(null) }
    // Digits typed on the pad; selectedUnit is the id picked by a tap, an exact match, the label
    // reader or the new-unit sheet.
    var unitQuery by rememberSaveable { mutableStateOf("") }
    var selectedUnit by rememberSaveable { mutableStateOf<String?>(null) }
    // When non-null, the confirm toast is shown with this text, which is the label of the unit
    // just received.
    var savedToast by rememberSaveable { mutableStateOf<String?>(null) }
    // Ids of the parcels just saved, joined by a control separator.
    var savedIds by rememberSaveable { mutableStateOf("") }
    // When non-null, NewUnitSheet is open and prefilled with this label, taken from the typed
    // digits.
    var newUnitLabel by rememberSaveable { mutableStateOf<String?>(null) }
    // Hint shown under the unit choices, such as "Sin cámara" or a message returned by the
    // new-unit sheet.
    var unitHint by rememberSaveable { mutableStateOf<String?>(null) }
    // Result of the last label reading; every key press, erase, shortcut tap, or tap on a unit
    // outside the label's choices clears it.
    var labelNote by rememberSaveable(stateSaver = LabelNoteSaver) { mutableStateOf<LabelNote?>(null) }
    var courierSaved by rememberSaveable { mutableStateOf("") }
    val courier = courierFromSaved(courierSaved.split("\u0001"))
    var recipient by rememberSaveable { mutableStateOf("") }
    // The household person's id; typing a name clears it, so it is set only after picking a
    // resident.
    var recipientId by rememberSaveable { mutableStateOf<String?>(null) }
    // The last index handled, compared with index below to detect a reset request.
    var shownIndex by rememberSaveable { mutableIntStateOf(index) }

    // Resets every receive field back to empty. With keepToast set, only the toast text is left.
    // It does not touch step, view or handOverUnit.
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

    // Appends the key and resolves the selection again to the exact match of the new query, or
    // null. For example, after a tap the query is "", and pressing "1" then "2" selects unit "12"
    // only if a unit matches "12" exactly.
    fun press(key: String) {
        labelNote = null
        unitQuery += key
        selectedUnit = UnitFilter.exact(activeUnits, unitQuery)?.id
    }

    // On an empty query, dropLast keeps "", and the selection becomes whatever exact("") returns.
    fun erase() {
        labelNote = null
        unitQuery = unitQuery.dropLast(1)
        selectedUnit = UnitFilter.exact(activeUnits, unitQuery)?.id
    }

    // Checked during composition, before the effects and the page below, so the same pass already
    // draws the desk with the reset view and cleared fields.
    if (shownIndex != index) {
        shownIndex = index
        step = ParcelStep.Desk
        view = if (openHanded) ParcelView.HANDED_VIEW else ParcelView.ALL
        handOverUnit = null
        clearReceive()
    }

    // Refreshes once when the page enters composition.
    LaunchedEffect(Unit) { parcel.refresh() }
    // A new form error hides the toast, so the page with its NotSaved message is drawn instead.
    LaunchedEffect(parcels.formError) { if (parcels.formError != null) savedToast = null }

    // A short list with no query is shown whole; otherwise the unit filter narrows it.
    val matches = if (unitQuery.isEmpty() && activeUnits.size <= 8) activeUnits
    else UnitFilter.Index(activeUnits).matches(unitQuery)
    val exact = UnitFilter.exact(activeUnits, unitQuery)
    val picked = activeUnits.firstOrNull { it.id == selectedUnit }
    // Resolves the unit to use. An exact match wins unless a different unit was picked. A picked
    // unit stands when the query is empty or matches it exactly. For example, if unit Y was tapped
    // and the typed digits match Z exactly, neither branch holds and the result is null.
    val chosen = when {
        exact != null && (picked == null || picked.id == exact.id) -> exact
        picked != null && (unitQuery.isEmpty() || exact?.id == picked.id) -> picked
        else -> null
    }

    // A local copy, so the null check holds for the block below.
    val toast = savedToast
    if (parcels.formError == null && toast != null) {
        // Splits the saved keys back into a set with empty parts dropped. The stage comes from the
        // matching pending row through asMark, or Queued when no row is found yet.
        val ids = savedIds.split("\u0001").filter { it.isNotEmpty() }.toSet()
        val row = parcelJustSaved(parcels.pending, ids)
        val stage = row?.let { asMark(it.receiveStage, it.residentRead) } ?: SyncStage.Queued
        // The toast stays for 6000 ms. Dismissing it clears the receive and returns to the desk,
        // while its button clears and opens a new receive directly.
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
        // While the toast is showing, nothing else of the page is drawn.
        return
    }

    // ── The page ───────────────────────────────────────────────────────────

    val porteria = gate.porteria
    when (step) {
        ParcelStep.Desk, ParcelStep.History -> {
            ParcelTabs(step == ParcelStep.Desk, { step = ParcelStep.Desk }, { step = ParcelStep.History })
            notices()
            if (step == ParcelStep.History) {
                // The server history page (HistoryPage) is not in the build: the tab lists the
                // parcels handed over in the last day.
                RecentLeft(parcels, ParcelView.HANDED_VIEW, parcel.refreshHanded)
            } else {
                // Pressing Entregar on a group stores its key and switches to the hand-over step.
                DeskPage(state, view, { view = it }, parcel.refreshHanded) {
                    handOverUnit = it.key
                    step = ParcelStep.HandOver
                }
            }
            PageDock(
                DockAction(
                    R.drawable.ic_add,
                    "Recibir encomienda",
                    "encomienda-nueva",
                    null,
                    {
                        // Clears what is left of an earlier receive before opening the pad.
                        clearReceive()
                        step = ParcelStep.Receive
                    },
                ),
            )
        }
        // Receive and Details share the header and the new-unit sheet. The details form is drawn
        // only when a unit is chosen, so Details with no chosen unit falls back to the pad.
        ParcelStep.Receive, ParcelStep.Details -> {
            TaskHeader("Recibir", R.drawable.ic_package_2, ::backToDesk)
            KeypadHidesNavBar()
            // Sheet callbacks, in order: a created unit is selected with the query cleared; a
            // message becomes the hint; dismissal only closes the sheet.
            newUnitLabel?.let { label ->
                NewUnitSheet(
                    activeUnits,
                    label,
                    porter.newUnit,
                    porteria.createUnit,
                    { id, _ ->
                        selectedUnit = id
                        // Clearing the query lets chosen resolve to the newly selected unit
                        // through the picked branch.
                        unitQuery = ""
                        unitHint = null
                        newUnitLabel = null
                    },
                    {
                        unitHint = it
                        newUnitLabel = null
                    },
                    { newUnitLabel = null },
                )
            }
            notices()
            if (step == ParcelStep.Details && chosen != null) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                    // Residents of the chosen unit from the household list, or none.
                    val people = porter.household.firstOrNull { it.unitId == chosen.id }?.people ?: emptyList()
                    RecipientStep(
                        chosen.label,
                        recipient,
                        recipientId,
                        people,
                        {
                            // A typed name drops the resident id, so the id is kept only for an
                            // unedited pick.
                            recipient = it
                            recipientId = null
                        },
                        { recipientId = it },
                    )
                    CourierStep(courier, parcels.courierHistory) { courierSaved = it.toSaved().joinToString("\u0001") }
                    parcels.formError?.let { NotSaved(it) }
                }
                // parcelReceiveMissing gives null when the form is complete. Otherwise its text
                // replaces the verb on the dock and the action is disabled.
                val missing = parcelReceiveMissing(recipient, courier)
                // After a form error the label is "Reintentar", and the action stays enabled if
                // nothing is missing.
                val label = if (parcels.formError == null) missing ?: verbFor("Recibir", chosen.label) else "Reintentar"
                PageDock(
                    DockAction(
                        R.drawable.ic_check,
                        label,
                        "encomienda-recibir",
                        "Aviso al residente al sincronizar",
                        {
                            if (!state.busy) {
                                // The returned keys are stored before the toast text, so when the
                                // toast appears its stage lookup finds them. The busy check is
                                // repeated inside the action, as well as in the enabled flag.
                                savedIds = parcel.receive(chosen, recipient, recipientId, courier)
                                    .joinToString("\u0001")
                                savedToast = chosen.label
                            }
                        },
                        missing == null && !state.busy,
                    ),
                )
            } else {
                // Up to 8 units fit as permanent shortcuts. rows is the number of unit lines: 7
                // units give (7+2)/3 = 3, 4 give 2, 0 give 1, and more than 8 give 1.
                val fits = activeUnits.size <= 8
                val rows = if (fits) ((activeUnits.size + 2) / 3).coerceAtLeast(1) else 1
                // A local copy, so the note keeps its type through the checks below.
                val note = labelNote
                // Units the scanned label points at, in the label's order.
                val labelUnits = (note?.choiceIds ?: emptyList()).mapNotNull { id ->
                    activeUnits.firstOrNull { it.id == id }
                }
                // Set only for a non-empty query that matches no unit.
                val noMatch = unitQuery.isNotEmpty() && matches.isEmpty()
                // Every active unit in lines of three. A tap selects the unit and clears the
                // query, the label note and the recipient name and id.
                val shortcuts = @Composable {
                    activeUnits.chunked(3).forEach { line ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                            line.forEach { unit ->
                                ChoiceKey(unit.label, unit.id == selectedUnit, {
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

                // Draws up to rows lines of three units, highlighting the chosen one. Unlike the
                // shortcuts, a tap keeps the recipient, and it keeps the label note when the unit
                // is one of the label's choices.
                @Composable
                fun units(shown: List<SiteUnit>) {
                    Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                        // For example, with rows = 1 only the first three units of the list are
                        // shown.
                        shown.chunked(3).take(rows).forEach { line ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                                line.forEach { unit ->
                                    ChoiceKey(unit.label, unit.id == chosen?.id, {
                                        selectedUnit = unit.id
                                        unitQuery = ""
                                        if (unit !in labelUnits) labelNote = null
                                    }, Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }

                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                    // The label's photo picks the unit and fills the recipient (readLabel).
                    LabelReader(activeUnits, porter.household, !state.busy, { reading ->
                        val note = mutableStateOf(labelNote)
                        val unitId = mutableStateOf(selectedUnit.orEmpty())
                        val digits = mutableStateOf(unitQuery)
                        val name = mutableStateOf(recipient)
                        readLabel(note, unitId, digits, name, mutableStateOf(""), reading)
                        labelNote = note.value
                        // An empty unit id from the reading means no unit is selected.
                        selectedUnit = unitId.value.ifEmpty { null }
                        unitQuery = digits.value
                        recipient = name.value
                    }) { unitHint = "Sin c\u00e1mara" }
                    if (fits) shortcuts()
                    // Opens the new-unit sheet with the current digits as its label.
                    NewUnitButton(porter.newUnit, !state.busy, null) { newUnitLabel = unitQuery }
                    UnitField(unitQuery, chosen)
                    // Fixed height for rows touch-sized lines plus the gaps between them, for
                    // example 3 lines and 2 gaps, so the keypad below stays in place as the
                    // content changes.
                    Box(
                        Modifier.fillMaxWidth().height(GuardSpace.sm * (rows - 1) + GuardSize.touch * rows),
                    ) {
                        // The first true branch wins: the label's units, then the label note, then
                        // the shortcuts for a long list with no query, then the no-match text,
                        // then nothing, then the filtered matches.
                        when {
                            labelUnits.isNotEmpty() -> units(labelUnits)
                            note != null -> LabelNoteLine(note)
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
                    // Digit keys 1 to 9 in three rows; they are never shown as selected.
                    listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { keys ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                            keys.forEach { key ->
                                ChoiceKey(key, false, { press(key) }, Modifier.weight(1f))
                            }
                        }
                    }
                    // Scrolls the last keypad row into view once it enters composition, so the 0
                    // and erase keys are visible.
                    val tap = remember { BringIntoViewRequester() }
                    LaunchedEffect(tap) { tap.bringIntoView() }
                    Row(
                        Modifier.fillMaxWidth().bringIntoViewRequester(tap),
                        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                    ) {
                        // The spacer puts 0 under the middle column and erase on the right.
                        Spacer(Modifier.weight(1f))
                        ChoiceKey("0", false, { press("0") }, Modifier.weight(1f))
                        PadIcon(Modifier.weight(1f), ::erase)
                    }
                    parcels.formError?.let { NotSaved(it) }
                }
                // The pad's dock action only moves to Details; it is enabled once a unit is chosen
                // and nothing is busy.
                val label = if (parcels.formError == null) verbFor("Recibir", chosen?.label) else "Reintentar"
                PageDock(
                    DockAction(
                        R.drawable.ic_check,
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
            // The hand-over page receives the stored group key, or an empty string.
            HandOverPage(state, parcel, handOverUnit.orEmpty(), ::backToDesk)
        }
    }
}

/** Vacía todo para un paquete nuevo. Con deliverySeed se conserva el courier guardado. */
fun EncomiendaRouteClearReceive(
    draft: MutableState<CourierDraft?>,
    savedCourier: MutableState<List<String>?>,
    entry: MutableState<String?>,
    mode: MutableState<String>,
    detail: MutableState<String>,
    note: MutableState<String?>,
    extra: MutableState<String?>,
    firstChoice: MutableState<String?>,
    secondChoice: MutableState<String?>,
    thirdChoice: MutableState<String?>,
    deliverySeed: Boolean = false,
) {
    // Clears the draft and the entry and sets mode to "auto". note and extra become empty strings
    // rather than null, and the three choices become null.
    draft.value = null
    // With deliverySeed, the saved courier is kept; otherwise it becomes the saved form of an
    // empty CourierDraft.
    if (!deliverySeed) {
        savedCourier.value = CourierDraft().toSaved()
    }
    entry.value = ""
    mode.value = "auto"
    detail.value = ""
    note.value = ""
    extra.value = ""
    firstChoice.value = null
    secondChoice.value = null
    thirdChoice.value = null
}

/** Elige la unidad; el teclado solo la muestra si la etiqueta es numérica. */
fun EncomiendaRoutePick(
    unitId: MutableState<String>,
    typed: MutableState<String>,
    unit: SiteUnit,
) {
    unitId.value = unit.id
    // A numeric label goes into the typed digits, for example "1204" gives "1204", while "Casa 3"
    // clears them.
    typed.value = if (unit.label.all { it.isDigit() }) unit.label else ""
}

/** Agrega una tecla: guarda hasta 8 dígitos y busca la unidad que coincide exactamente. */
fun EncomiendaRouteTypeDigit(
    units: ArrayList<SiteUnit>,
    notice: MutableState<String?>,
    typed: MutableState<String>,
    unitId: MutableState<String>,
    key: String,
) {
    notice.value = null
    // Non-digits are dropped and at most 8 digits are kept; "12345678" plus "9" stays "12345678".
    typed.value = (typed.value + key).filter { it.isDigit() }.take(8)
    // An empty string means no unit matches the digits exactly.
    unitId.value = UnitFilter.exact(units, typed.value)?.id ?: ""
}

/** Grilla de 3 columnas con las unidades; las filas incompletas se rellenan con espacios. */
@Composable
fun EncomiendaRouteUnits(
    rows: Int,
    selectedUnit: SiteUnit?,
    units: ArrayList<SiteUnit>,
    notice: MutableState<String?>,
    typed: MutableState<String>,
    unitId: MutableState<String>,
    keys: List<SiteUnit>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        // Shows at most rows × 3 units; for example, rows = 2 shows up to 6.
        keys.take(rows * 3).chunked(3).forEach { chunk ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                chunk.forEach { u ->
                    val mini = UNIT_WORD_PREFIX.replace(u.label, "").ifBlank { u.label }
                    ChoiceKey(
                        mini,
                        selectedUnit?.id == u.id,
                        remember(units, notice, typed, unitId, u) {
                            {
                                // Clears the notice, then picks the unit and fills the digits only
                                // for numeric labels.
                                notice.value = null
                                EncomiendaRoutePick(unitId, typed, u)
                            }
                        },
                        Modifier.weight(1f),
                        R.drawable.ic_home,
                        u.label,
                    )
                }
                // Fills a short last line with spacers so its keys keep the same width; one unit
                // gets two spacers.
                repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** The steps of the parcel page: the desk, the handed-over tab, the unit pad, the details form and the hand-over. */
enum class ParcelStep { Desk, History, Receive, Details, HandOver }

/** A parcel row still at the desk: no hand-over is queued for it yet. */
val ParcelPendingRow.canTakeFromDesk: Boolean get() = collectStage == null

/** The row's "Entregar" key, which opens the hand-over of its parcels. */
@Composable
fun ParcelTake(enabled: Boolean, onTake: () -> Unit) {
    // Every row's key carries the same test tag.
    TextButton(onClick = onTake, enabled = enabled, modifier = Modifier.testTag("encomienda-entregar-fila")) { Text("Entregar") }
}

/** Opens the sheet that creates a unit (or asks for one, per [mode]) with what was typed. */
@Composable
fun NewUnitButton(mode: NewUnitMode, enabled: Boolean, hint: String?, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.testTag("encomienda-nueva-unidad")) {
        // A non-null hint replaces the text. Otherwise Request mode asks for a unit and the other
        // modes offer to create one.
        Text(hint ?: if (mode == NewUnitMode.Request) "Pedir unidad nueva" else "Unidad nueva")
    }
}

/**
 * Who the parcel is for: the name read from the label or typed, and the unit's residents to
 * pick from; picking one fills the name and keeps the person's id.
 */
@Composable
fun RecipientStep(
    unitLabel: String,
    name: String,
    personId: String?,
    people: List<HouseholdPerson>,
    onName: (String) -> Unit,
    onPerson: (String) -> Unit,
) {
    Text("Para $unitLabel", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
    OutlinedTextField(
        value = name,
        onValueChange = { onName(it.take(160)) },
        modifier = Modifier.fillMaxWidth().testTag("encomienda-destinatario"),
        textStyle = MaterialTheme.typography.headlineSmall,
        label = { Text("Nombre") },
        singleLine = true,
        shape = MaterialTheme.shapes.small,
    )
    // Residents with blank names are skipped; the others are shown two per row with trimmed names.
    people.filter { it.fullName.isNotBlank() }.chunked(2).forEach { line ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
            // onName runs before onPerson because the caller's name callback clears the person id;
            // in the other order the id would be lost.
            line.forEach { person ->
                CollectorChip(person.fullName.trim(), regular = true, selected = person.id == personId, onClick = {
                    onName(person.fullName.trim())
                    onPerson(person.id)
                }, modifier = Modifier.weight(1f))
            }
        }
    }
}

/** The parcel desk's actions, run by the duty view model. */
internal data class ParcelActions(
    /** Reloads the local desk and asks the server for the desk and the handed-over list. */
    val refresh: () -> Unit,
    /** Asks the server for the parcels handed over in the last day. */
    val refreshHanded: () -> Unit,
    /** Queues a received parcel; returns the keys of the rows pending before it. */
    val receive: (unit: SiteUnit, recipient: String, recipientId: String?, courier: CourierDraft) -> List<String>,
    /** Queues the hand-over of every parcel of the group to the collector. */
    val handOver: (group: ParcelDeskGroup, collectorName: String, collectorRut: String?, note: String) -> Unit,
    /** Voids the parcel on the server with the reason. */
    val voidParcel: suspend (key: String, reason: String, expected: String?) -> Unit,
    /** The known visitor with this document, or null. */
    val knownVisitor: suspend (DocType, String) -> KnownVisitor?,
)
