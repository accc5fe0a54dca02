/*
 * Builds the parcel-desk screens for handing a pending parcel group to a collector and for voiding
 * a server-confirmed parcel with a written reason, plus small row, field and tab pieces and plain
 * validation helpers. HandOverPage reads DutyUiState, finds the group by key, looks up the typed
 * ID and lets CollectorResolver fill the collector's name, then shows either CollectorPicker or
 * VoidParcel. The saveable flag anErrorDisplayed switches between those two forms, and
 * VoidParcel's onDone clears it again. The dock button sends the form through
 * ParcelActions.handOver and leaves the page in the same click.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.parcel.CollectorResolution
import com.ralbedor.guard.n1.parcel.CollectorResolver
import com.ralbedor.guard.n1.parcel.CourierDraft
import com.ralbedor.guard.n1.parcel.CourierRules
import com.ralbedor.guard.n1.parcel.ParcelBook
import com.ralbedor.guard.n1.parcel.ParcelPendingRow
import com.ralbedor.guard.n1.porter.KnownVisitor
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardTileShape
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.scaledAtMost
import java.time.Instant
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.HandOverPage(state: DutyUiState, actions: ParcelActions, parcelId: String, onBack: () -> Unit) {
    val parcel = state.parcels
    // Re-resolve the group under render.
    val group = ParcelBook.deskGroups(parcel.pending).firstOrNull {
        // Keys are compared exactly, and the groups are rebuilt from the pending list on every
        // composition, so a group that leaves that list makes group null and triggers the exit
        // further down.
        it.key == parcelId
    }
    // These fields are rememberSaveable, so a half-filled form survives configuration changes and
    // process recreation while the page stays open.
    var collectorName by rememberSaveable { mutableStateOf("") }
    var carnet by rememberSaveable { mutableStateOf("") }
    var plate by rememberSaveable { mutableStateOf("") }
    var autoFilled by rememberSaveable { mutableStateOf(false) }
    var anErrorDisplayed by rememberSaveable { mutableStateOf(false) }

    // The typed ID → an enrolled resident or a remembered frequent
    // visitor fills the name on the spot.
    val typedRut = Rut.parse(carnet)
    // The lookup restarts whenever the parsed ID changes and starts from null, so a newly typed ID
    // is first resolved with no known visitor until knownVisitorFor returns.
    val known by produceState<KnownVisitor?>(null,
        typedRut) {
        knownVisitorFor(typedRut, actions)
    }
    val porteria = state.porter
    val units = porteria.household
    // The resolver gets the raw carnet text, the household units, the looked-up visitor, the
    // group, the current time and the blocked list. Only Resident and Known results supply a name,
    // and a Blocked result marks the RUT field.
    val collector =
        CollectorResolver.resolve(
            carnet, units, known, listOfNotNull(group), Instant.now(), porteria.blocked
        )
    val autoName = when (collector) {
        is CollectorResolution.Resident -> collector.name
        is CollectorResolution.Known -> collector.name
        else -> null
    }
    // A non-null name overwrites whatever the guard typed. When the name becomes null, the typed
    // name stays and only the flag is reset.
    LaunchedEffect(autoName) {
        if (autoName != null) collectorName = autoName
        autoFilled = autoName != null
    }
    // The save error is drawn before the group check, so it shows even on the frame that leaves
    // the page.
    parcel.formError?.let { NotSaved(it) }

    // The effect runs after this composition, so nothing below is drawn first. Keying it on Unit
    // calls onBack once for each time this branch is entered.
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
    // The unit is matched by unitId when the group has one, otherwise by label. The collector hint
    // is that unit's first non-blank name, trimmed, so "  Ana Soto " becomes "Ana Soto". It is
    // null if no unit matches or every name is blank.
    val unitName = units.firstOrNull { u -> if (unitId != null) u.unitId == unitId else u.unitLabel == unitLabel }?.let { unit ->
        unit.people.firstOrNull { !it.fullName.isBlank() }?.fullName?.trim()
    }
    // Only a row the server has confirmed can be voided.
    val batchId = group.parcels.firstOrNull {
        // This holds the first qualifying row, not an ID. When it is null, the Anular button is
        // hidden and voiding stays false even if anErrorDisplayed is set.
        !it.serverParcelId.isNullOrBlank() &&
            it.receiveStage == PorterSyncStage.Confirmed
    }
    // Both conditions are needed: the flag alone does not show the void form when no confirmed row
    // exists.
    val voiding = anErrorDisplayed && batchId != null
    if (voiding) {
        // Anulación de la entrega: quitar de la lista una encomienda
        // recibida por error, sin entregarla a nadie.
        VoidParcel(
            row = batchId,
            busy = state.busy,
            onReason = actions.voidParcel,
            onDone = { anErrorDisplayed = false },
        )
    } else {
        CollectorPicker(
            collectorName = collectorName,
            regular = unitName,
            onCollectorChange = {
                collectorName = it
            },
            rutText = carnet,
            onRutChange = {
                carnet = it
            },
            rutBlocked = collector is CollectorResolution.Blocked,
            observation = plate,
            onObservationChange = {
                plate = it
            },
        )
        if (batchId != null) {
            // This button only raises the flag; the void itself is sent from VoidParcel once a
            // reason has been given.
            BigAction(
                "Anular", R.drawable.ic_close, { anErrorDisplayed = true }, Modifier.fillMaxWidth(),
                BigActionStyle.Outline, false, enabled = !state.busy,
            )
        }
    }

    // The label comes from verbFor, so unit "B-204" gives "Entregar · B-204" and a blank or
    // missing label gives just "Entregar". Delivery needs a non-blank name, either an empty carnet
    // or one Rut.parse accepts, no void in progress and a screen that is not busy. For example,
    // name "Ana" with carnet "" is allowed, but the same name with a carnet that fails to parse is
    // not.
    PageDock(
        DockAction(
            R.drawable.ic_check,
            verbFor("Entregar", unitLabel),
            "encomienda-entregar",
            null,
            onClick = {
                actions.handOver(group, collectorName, typedRut, plate)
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

@Composable
fun HandoverRow(row: ParcelPendingRow) {
    // Rows without a collect stage draw nothing, so only rows that have one show this line.
    val collected = row.collectStage ?: return
    val device = asMark(collected, false)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.lg),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GuardSize.touch)
            .padding(horizontal = GuardSpace.lg),
    ) {
        copyRule({ "Entrega" })
        UnitFigure(row.unitLabel)
        Text(
            "Entrega",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        StatusIcon(device)
        // The note takes the remaining row width, so long notes do not push the unit figure or the
        // icon out of the row.
        row.collectNote?.let { note ->
            Text(note, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
fun NotSaved(detail: String) {
    copyRule({ "No se guardó" })
    // The visible text is always the fixed phrase, while detail is set only as the content
    // description. A screen reader therefore announces the detail in place of the phrase.
    Text(
        "No se guardó",
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.semantics { contentDescription = detail },
    )
}

@Composable
fun PadIcon(modifier: Modifier, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.small,
        color = colors.surfaceContainer,
        contentColor = colors.onSurfaceVariant,
        border = BorderStroke(GuardSize.hairline, colors.outlineVariant),
        modifier = modifier
            .heightIn(min = GuardSize.touch)
            .semantics { contentDescription = "Borrar" },
    ) {
        // The icon has no description of its own, so "Borrar" from the Surface is the only label
        // that gets read.
        Icon(painterResource(R.drawable.ic_backspace), contentDescription = null)
    }
}

@Composable
fun ParcelTabs(selected: Boolean, onPendings: () -> Unit, onDelivered: () -> Unit) {
    Text(
        "Encomiendas",
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.semantics { heading() },
    )
    TaskTabsHeader {
        // selected = true marks Pendientes and false marks Entregadas, so exactly one tab is
        // selected. Both tabs are always given a count of 0.
        TaskTab(title = "Pendientes", selected = selected, count = 0, onClick = onPendings, modifier = Modifier)
        TaskTab(title = "Entregadas", selected = !selected, count = 0, onClick = onDelivered, modifier = Modifier)
    }
}


// It holds the field, figure, parcel row, and validation helpers for that route.

/** Campo de unidad: borde marcado cuando hay una unidad elegida; sin unidad, muestra el rótulo. */
@Composable
fun UnitField(label: String, unit: SiteUnit?) {
    val s = GuardSize
    val t = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.medium
    // The border changes in both width and color: a chosen unit gets the stroke width in primary,
    // and no unit gets the hairline in outlineVariant.
    val line = if (unit != null) s.stroke else s.hairline
    val border = if (unit != null) t.primary else t.outlineVariant
    Surface(modifier = Modifier.fillMaxWidth(), shape = shape, color = t.surfaceContainerLow, border = BorderStroke(line, border)) {
        Box(modifier = Modifier.padding(GuardSpace.md), contentAlignment = Alignment.CenterStart) {
            if (unit != null) {
                Text(unit.toString(), color = t.onSurface, style = MaterialTheme.typography.bodyLarge)
            } else {
                Text(label, color = t.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/** Título de la caja: el valor, o "Encomienda" si viene vacío; en una sola línea. */
@Composable
fun UnitFigure(value: String?) {
    // Null and blank both fall back to "Encomienda". The width stays between the touch size and
    // 120.dp, and longer values are cut with an ellipsis on one line.
    Text(value.orEmpty().ifBlank { "Encomienda" }, modifier = Modifier.widthIn(min = GuardSize.touch, max = 120.dp), overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.headlineSmall)
}

/** Anulación con motivo OBLIGATORIO (1 a 200 caracteres tras recortar). Mientras se anula, Volver queda bloqueado. */
@Composable
fun VoidParcel(row: ParcelPendingRow, busy: Boolean, onReason: suspend (key: String, reason: String, expected: String?) -> Unit, onDone: () -> Unit) {
    // The state is keyed on row.key, so switching to a different row starts with an empty reason
    // and no pending confirmation.
    var reason by rememberSaveable(row.key) { mutableStateOf("") }
    var confirming by rememberSaveable(row.key) { mutableStateOf(false) }
    var voidError by rememberSaveable(row.key) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    copyRule(remember { {} })

    OutlinedTextField(
        value = reason,
        onValueChange = { reason = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = true,
        label = { Text("¿Quieres anular el paquete? Escribe el motivo.") },
        singleLine = true,
    )
    voidError?.let { error ->
        Text(error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
        BigAction(label = "Volver", icon = R.drawable.ic_arrow_back, onClick = onDone, modifier = Modifier.weight(1f), style = BigActionStyle.Outline, false, enabled = !confirming)
        // The reason is trimmed and must be 1 to 200 characters. "  duplicado  " passes as
        // "duplicado" (9 characters), while blank input or 201 characters leaves the button
        // disabled. The click handler checks the same rule again before sending.
        BigAction(
            label = "Anular", icon = R.drawable.ic_close, onClick = {
                reason.trim().takeIf { it.isNotEmpty() && it.length <= 200 }?.let { motivo ->
                    confirming = true
                    voidError = null
                    // The launch uses the composition's scope. onDone runs only after onReason
                    // returns, and confirming keeps both buttons disabled until then. The expected
                    // argument is always passed as null here.
                    scope.launch {
                        onReason(row.key, motivo, null)
                        confirming = false
                        onDone()
                    }
                }
            }, modifier = Modifier.weight(1f),
            style = BigActionStyle.Danger, false, enabled = !busy && !confirming && reason.trim().let { it.isNotEmpty() && it.length <= 200 },
        )
    }
}

/** El único pendiente cuya llave no estaba en `startFrozen`; `null` si no hay exactamente uno. */
fun parcelJustSaved(pending: List<ParcelPendingRow>, startFrozen: Set<String>): ParcelPendingRow? = pending.filter { it.key !in startFrozen }.singleOrNull()

/** Qué FALTA para registrar la recepción. `null` = listo. */
fun parcelReceiveMissing(recipientName: String, courier: CourierDraft): String? {
    // The name is checked first, so a blank or over-160-character name (measured after trimming)
    // returns that message without looking at the courier draft.
    if (recipientName.isBlank() || recipientName.trim().length > 160) return "Falta destinatario"
    // CourierRules messages are matched by their exact text. Any other non-null message, including
    // one that is not listed here, is reported as "RUT inválido".
    return when (CourierRules.error(courier)) {
        "Escribe el RUT" -> "Falta RUT"
        "Elige la empresa",
        "Escribe la empresa" -> "Falta empresa"
        "Escribe el nombre" -> "Falta nombre"
        // Only a null result from CourierRules, together with a valid name, means the receipt is
        // ready to record.
        null -> null
        else -> "RUT inválido"
    }
}

/** Rótulo = verbo + referencia ("verbo · referencia"); sin referencia, sólo el verbo. */
fun verbFor(verb: String, code: String?): String { return code?.takeIf(String::isNotBlank)?.let { "$verb \u00b7 $it" } ?: verb }
