/*
 * The dispatch inbox: one card per dispatch from central, with the step the guard can take next
 * (confirm received, on the way, arrived, finish or give up with a note, decline), and the
 * "return the task?" confirmation.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.api.DispatchDto

internal val dispatchInboxLambda: @Composable () -> Unit = {
    Text("¿Devolver la tarea?")
}

/** The tone of a dispatch status, shared by the card's icon and its status chip. */
fun dispatchTone(status: String): Tone = when (status) {
    "completed", "on_site_verified" -> Tone.Ok
    "on_site_unverified" -> Tone.Warn
    "sent" -> Tone.Accent
    "phone_received", "en_route" -> Tone.Info
    else -> Tone.Neutral
}

/**
 * The dispatches from central, one card each. [onAction] takes the dispatch and an action name
 * (received, en-route, on-site, cancel); [onClose] takes the dispatch, the outcome (resolved or
 * unresolved) and the guard's note. [stale] says the list is the last one read, and [error] shows
 * under an open closing form.
 */
@Composable
fun DispatchInbox(
    dispatches: List<DispatchDto>,
    busy: Boolean,
    onAction: (DispatchDto, String) -> Unit,
    stale: Boolean,
    onClose: (DispatchDto, String, String) -> Unit,
    error: String?,
) {
    // One closing form, one note draft and one decline question at a time, shared by every card.
    val closing = remember { mutableStateOf<Pair<DispatchDto, String>?>(null) }
    val note = remember { mutableStateOf("") }
    val declining = remember { mutableStateOf<DispatchDto?>(null) }
    Column(Modifier.fillMaxWidth().testTag("dispatch-inbox"), verticalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
        if (stale) {
            StatusChip("Lista sin actualizar", Tone.Warn)
        }
        dispatches.forEach { dispatch ->
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("dispatch-${dispatch.id}"),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceContainerLow,
                border = BorderStroke(GuardSize.hairline, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(Modifier.padding(GuardSpace.lg), verticalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
                    DispatchCard(dispatch, error, busy, onClose, onAction, closing, note, declining)
                }
            }
        }
    }
    val asked = declining.value
    if (asked != null) {
        AlertDialog(
            onDismissRequest = { declining.value = null },
            title = dispatchInboxLambda,
            confirmButton = {
                // The action is handed off before the question is cleared; it does not wait for
                // the result.
                PrimaryButton("Sí, devolverla", !busy, {
                    onAction(asked, "cancel")
                    declining.value = null
                })
            },
            dismissButton = { SecondaryButton("Volver", true, { declining.value = null }) },
        )
    }
}

/** Body of one dispatch card: header, instructions, and the closing form or the next steps. */
@Composable
private fun ColumnScope.DispatchCard(
    dto: DispatchDto,
    error: String?,
    busy: Boolean,
    onClose: (DispatchDto, String, String) -> Unit,
    onAction: (DispatchDto, String) -> Unit,
    closing: MutableState<Pair<DispatchDto, String>?>,
    note: MutableState<String>,
    declining: MutableState<DispatchDto?>,
) {
    val status = dto.status
    val tone = colors(dispatchTone(status))
    // Icon, title and chip are read out as one node.
    Row(
        Modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(GuardSize.iconButton).clip(MaterialTheme.shapes.medium).background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            // Both on-site states share the place icon; phone_received shares the walking icon.
            val iconRes = when (status) {
                "completed" -> R.drawable.ic_check
                "on_site_unverified", "on_site_verified" -> R.drawable.ic_place
                "sent" -> R.drawable.ic_send
                "phone_received", "en_route" -> R.drawable.ic_directions_walk
                else -> R.drawable.ic_close
            }
            Icon(painterResource(iconRes), null, Modifier.size(GuardSize.icon), tint = tone.content)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GuardSpace.xs)) {
            Text(dto.title, style = MaterialTheme.typography.titleLarge)
            // An unknown status is shown as it arrives.
            val statusLabel = when (status) {
                "completed" -> "Completado"
                "on_site_unverified" -> "En el lugar · ubicación sin confirmar"
                "on_site_verified" -> "En el lugar · ubicación confirmada"
                "sent" -> "Nuevo · confirma que lo recibiste"
                "cancelled" -> "Cancelado"
                "phone_received" -> "Recibido en el teléfono"
                "en_route" -> "En camino"
                else -> status
            }
            StatusChip(statusLabel, dispatchTone(status))
        }
    }
    if (dto.instructions.isNotBlank()) {
        Text(dto.instructions, style = MaterialTheme.typography.bodyLarge)
    }
    val closable = status in setOf("en_route", "on_site_verified", "on_site_unverified")
    // Matched by id, so the form stays open when the list delivers a fresh copy of the dispatch,
    // as long as that copy can still be closed.
    val open = closing.value?.takeIf { it.first.id == dto.id && closable }
    if (open != null) {
        val resolved = open.second == "resolved"
        Text(if (resolved) "Finalizar tarea" else "No pude resolverla", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            modifier = Modifier.fillMaxWidth().testTag("dispatch-note"),
            label = { Text(if (resolved) "Qué hiciste" else "Por qué no se pudo", style = MaterialTheme.typography.bodyMedium) },
            minLines = 3,
        )
        if (error != null) {
            Text(error, color = LocalGuardStatus.current.warn, style = MaterialTheme.typography.bodyMedium)
        }
        // The note is required: blank text keeps the send button disabled, as does busy.
        PrimaryButton(
            if (resolved) "Finalizar" else "Enviar",
            !busy && note.value.isNotBlank(),
            { onClose(dto, open.second, note.value) },
            Modifier.testTag("dispatch-close-send"),
        )
        // Going back keeps the draft until the next form opens and resets it.
        SecondaryButton("Volver", !busy, { closing.value = null })
    } else {
        // Action names use hyphens (en-route, on-site) while statuses use underscores.
        if (status == "sent") {
            PrimaryButton("Confirmar recibido en el teléfono", !busy, { onAction(dto, "received") })
        } else if (status == "phone_received") {
            PrimaryButton("Voy en camino", !busy, { onAction(dto, "en-route") })
        }
        // The closing buttons are offered once the guard is on the way or on site.
        if (closable) {
            PrimaryButton("Finalizar tarea", !busy, {
                note.value = ""
                closing.value = dto to "resolved"
            }, Modifier.testTag("dispatch-resolve"))
            SecondaryButton("No pude resolverla", !busy, {
                note.value = ""
                closing.value = dto to "unresolved"
            })
            // Arrival can be registered again while the location is unconfirmed.
            if (status != "on_site_verified") {
                SecondaryButton("Registrar llegada con tu ubicación", !busy, { onAction(dto, "on-site") })
            }
        }
    }
    if (status == "on_site_unverified") {
        Text(
            "Llegada registrada. Tu ubicación no confirmó que estás dentro del radio del edificio.",
            color = LocalGuardStatus.current.warn,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Decline is offered only before the guard is on the way; the dialog above asks first.
    if (status == "sent" || status == "phone_received") {
        SecondaryButton("No puedo hacerla", !busy, { declining.value = dto })
    }
}
