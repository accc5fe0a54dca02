package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.parcel.CourierDraft
import com.ralbedor.guard.n1.parcel.CourierRules
import com.ralbedor.guard.n1.parcel.ParcelMark
import com.ralbedor.guard.n1.parcel.ParcelPendingRow
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.SyncStage

import kotlinx.coroutines.launch

// It holds the field, figure, parcel row, and validation helpers for that route.

/** Campo de unidad: borde marcado cuando hay una unidad elegida; sin unidad, muestra el rótulo. */
@Composable
fun UnitField(label: String, unit: SiteUnit?) {
    val s = GuardSize
    val t = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.medium
    // A chosen unit gets the thicker stroke and primary color.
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
    // Null or blank falls back to "Encomienda". Width stays between the touch size and 120dp, and
    // longer text ends in an ellipsis.
    Text(value.orEmpty().ifBlank { "Encomienda" }, modifier = Modifier.widthIn(min = GuardSize.touch, max = 120.dp), overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.headlineSmall)
}

/** Anulación con motivo OBLIGATORIO (1 a 200 caracteres tras recortar). Mientras se anula, Volver queda bloqueado. */
@Composable
fun VoidParcel(row: ParcelPendingRow, busy: Boolean, onReason: (key: String, reason: String, expected: String?) -> Unit, onDone: () -> Unit) {
    // State is keyed on row.key, so the reason, confirming flag and error start fresh for each row
    // and survive recreation.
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
    // Assertive live region makes screen readers announce the error as soon as it appears.
    voidError?.let { error ->
        Text(error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
        // Disabled while confirming, so the screen cannot be left before onReason returns.
        BigAction(label = "Volver", icon = R.drawable.ic_arrow_back, onClick = onDone, modifier = Modifier.weight(1f), style = BigActionStyle.Outline, false, enabled = !confirming)
        BigAction(
            label = "Anular", icon = R.drawable.ic_close, onClick = {
                reason.trim().takeIf { it.isNotEmpty() && it.length <= 200 }?.let { motivo ->
                    confirming = true
                    // Clears an earlier error before the new attempt.
                    voidError = null
                    // onDone runs only after onReason returns, and confirming is cleared first.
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

/** Vuelve al paso anterior; al volver al mostrador limpia lo recibido y el texto. */
private fun goBack(
    step: MutableState<ParcelStep>,
    recipient: MutableState<*>,
    unit: MutableState<*>,
    courier: MutableState<*>,
    courierName: MutableState<*>,
    rut: MutableState<*>,
    tracking: MutableState<*>,
    photo: MutableState<*>,
    note: MutableState<*>,
    marks: MutableState<*>,
    error: MutableState<*>,
    text: MutableState<String>,
) {
    // Paso anterior según la posición en ParcelStep; los dos primeros no tienen anterior.
    val previous = when (step.value.ordinal) {
        // Depends on the declaration order of ParcelStep; reordering the enum changes where Back
        // goes. Steps 2 and 4 both return to Desk, and step 4 skips Pad.
        0, 1 -> null
        2 -> ParcelStep.Desk
        3 -> ParcelStep.Pad
        4 -> ParcelStep.Desk
        else -> throw NoWhenBranchMatchedException()
    } ?: return
    // Leaving for the desk discards every receive field and the typed text. Going back to Pad
    // keeps them.
    if (previous == ParcelStep.Desk) {
        clearReceive(recipient, unit, courier, courierName, rut, tracking, photo, note, marks, error, false)
        text.value = ""
    }
    step.value = previous
}

/** Traduce la etapa de sincronización a la de la UI, pasando por la marca del paquete. */
fun asMark(stage: PorterSyncStage, scanned: Boolean): SyncStage = when (when (stage) { PorterSyncStage.Sending,
    PorterSyncStage.AwaitingPickup -> ParcelMark.Clock
    // A delivered parcel shows as seen only when it was scanned.
    PorterSyncStage.Delivered -> if (scanned) ParcelMark.Seen else ParcelMark.Sent
    PorterSyncStage.Cancelled -> ParcelMark.Refused
}) {
    // Clock covers both Sending and AwaitingPickup, so the original stage is checked again to tell
    // them apart.
    ParcelMark.Clock -> if (stage == PorterSyncStage.Sending) SyncStage.Sending else SyncStage.Queued
    ParcelMark.Sent -> SyncStage.Confirmed
    ParcelMark.Seen -> SyncStage.Seen
    ParcelMark.Refused -> SyncStage.Unconfirmed
}

/** El único pendiente cuya llave no estaba en `startFrozen`; `null` si no hay exactamente uno. */
fun parcelJustSaved(pending: List<ParcelPendingRow>, startFrozen: Set<String>): ParcelPendingRow? = pending.filter { it.key !in startFrozen }.singleOrNull()

/** Qué FALTA para registrar la recepción. `null` = listo. */
fun parcelReceiveMissing(recipientName: String, courier: CourierDraft): String? {
    // The length limit counts the trimmed name. A name of only spaces is blank and counts as
    // missing.
    if (recipientName.isBlank() || recipientName.trim().length > 160) return "Falta destinatario"
    // Maps CourierRules messages by exact text. Any other non-null message is reported as an
    // invalid RUT, so rewording a message in CourierRules changes the result here.
    return when (CourierRules.error(courier)) {
        "Escribe el RUT" -> "Falta RUT"
        "Elige la empresa",
        "Escribe la empresa" -> "Falta empresa"
        "Escribe el nombre" -> "Falta nombre"
        null -> null
        else -> "RUT inválido"
    }
}

/** Rótulo = verbo + referencia ("verbo · referencia"); sin referencia, sólo el verbo. */
fun verbFor(verb: String, code: String?): String { return code?.takeIf(String::isNotBlank)?.let { "$verb \u00b7 $it" } ?: verb }
