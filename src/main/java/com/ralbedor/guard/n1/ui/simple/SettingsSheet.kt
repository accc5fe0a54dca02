/*
 * Renders the settings sheet from one DutyUiState snapshot and sends every user action back
 * through the SettingsActions callbacks. SettingsSheet places SettingsContent in a scrolling
 * column inside GuardSheet. SettingsContent picks the post order card or the shifts card by shift
 * phase. It then adds the pending-queue card, the help and sign-out rows, the confirmation and
 * help dialogs, and the version label. The only local state is two saveable flags that open the
 * dialogs; all other data comes from the state passed in on each recomposition.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.ui.myShiftRows
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardAlertDialog
import com.ralbedor.guard.n1.ui.HelpDialog
import com.ralbedor.guard.n1.ui.GuardCard
import com.ralbedor.guard.n1.ui.GuardSheet
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.MyShiftsCard
import com.ralbedor.guard.n1.ui.ShiftsRefresh
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.askInFlight
import java.time.OffsetDateTime

/**
 * The "ajustes" sheet: title, the post order while working or the upcoming shifts when off duty,
 * the pending queue, the "more" list and the app version.
 */
@Composable
internal fun SettingsSheet(
    state: DutyUiState,
    actions: SettingsActions,
    now: OffsetDateTime,
    onDismiss: () -> Unit,
) {
    GuardSheet(onDismiss, false) {
        // The content scrolls: off duty the shift list can push "Cerrar sesión" below the screen.
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
            SettingsContent(state = state, actions = actions, now = now)
        }
    }
}

/**
 * Uses a ColumnScope receiver so its children go straight into the caller's column, which sets the
 * spacing between them. The children appear in this order: header, phase card, queue card, more
 * list, dialogs, version.
 */
@Composable
fun ColumnScope.SettingsContent(
    state: DutyUiState,
    actions: SettingsActions,
    now: OffsetDateTime,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTile(iconId = R.drawable.ic_settings)
        Text(
            "Ajustes",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
        )
    }

    // The post order while working, or the upcoming shifts when off duty or pending confirmation.
    if (state.phase.working) {
        // The working check runs first. A phase that is not working, OffDuty or ClockInUnconfirmed
        // shows neither the order card nor the shifts card.
        OrderCard(state = state, onAckPostOrder = actions.ackOrder)
    } else if (state.phase == ShiftPhase.OffDuty || state.phase == ShiftPhase.ClockInUnconfirmed) {
        val rows = myShiftRows(state, now)
        // Refresh is offered only off duty with an assigned shift and no ask in flight.
        val refresh = if (
            state.assignedShift != null &&
            state.phase == ShiftPhase.OffDuty &&
            !state.askInFlight
        ) {
            // The second argument is true only when the state is neither busy nor loading the
            // site.
            ShiftsRefresh(
                state.siteLoading,
                !state.busy && !state.siteLoading,
                actions.reloadShifts,
            )
        } else {
            null
        }
        // refresh is null when the phase is ClockInUnconfirmed, when no shift is assigned, or
        // while an ask is in flight.
        MyShiftsCard(rows, null, state.shiftsRead, refresh)
    }

    QueueSection(state = state, onFlushQueue = actions.flushQueue)

    // What still applies if the guard leaves: open shift, GPS going off, pending queue.
    val notes = listOfNotNull(
        if (state.session is DutySession.Active) "Turno sigue abierto" else null,
        if (state.session is DutySession.Active) "GPS se apaga" else null,
        "${state.queuePending} por enviar".takeIf { state.queuePending > 0 },
    )
    // Becomes null when no note applies, and that null is what lets sign-out skip the dialog. For
    // example, an Active session with 3 queued items gives three lines: "Turno sigue abierto",
    // "GPS se apaga", "3 por enviar".
    val exitNotes = notes.takeIf { it.isNotEmpty() }?.joinToString("\n")

    // rememberSaveable keeps both flags when the activity is recreated, such as on rotation, so an
    // open dialog stays open.
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    var helpOpen by rememberSaveable { mutableStateOf(false) }
    MoreList {
        MoreRow(title = "Ayuda", onClick = { helpOpen = true })
        // With no exit notes, signOut is called at once with no confirmation.
        MoreRow(
            title = "Cerrar sesión",
            onClick = { if (exitNotes != null) confirmLogout = true else actions.signOut() },
        )
    }

    // The dialog shows only while notes exist. confirmLogout is cleared only by the dialog's
    // buttons or by dismissing it, not by exitNotes turning null.
    if (confirmLogout && exitNotes != null) {
        // The confirm button clears the flag before calling signOut, so the dialog is closed even
        // if the sheet stays composed.
        GuardAlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    actions.signOut()
                }) { Text("Cerrar sesión") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("Cancelar") }
            },
            title = { Text("¿Cerrar sesión?") },
            text = { Text(exitNotes) },
        )
    }

    if (helpOpen) HelpDialog { helpOpen = false }

    val version = versionLabel()
    Text(
        text = version,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("ajustes-version"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
    )
}

/**
 * state.postOrder may be null; PostOrderBlock handles that case inside the card.
 */
@Composable
fun OrderCard(state: DutyUiState, onAckPostOrder: () -> Unit) {
    val postOrder = state.postOrder
    GuardCard {
        PostOrderBlock(postOrder = postOrder, state = state, onAck = onAckPostOrder)
    }
}

@Composable
fun QueueSection(state: DutyUiState, onFlushQueue: () -> Unit) {
    // Returns early so nothing is drawn, not even an empty card, when the queue is empty.
    if (state.queuePending == 0) return
    GuardCard(Modifier.testTag("ajustes-cola"), Tone.Warn) {
        QueueCount(label = "Por enviar", count = state.queuePending)
        SavedOnPhoneNote()
        TextButton(onClick = onFlushQueue) { Text("Enviar ahora") }
    }
}

@Composable
fun QueueCount(label: String, count: Int) {
    // mergeDescendants makes the label and the count one accessibility node, so a screen reader
    // reads "Por enviar 3" together.
    Row(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(count.toString(), style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun SavedOnPhoneNote() {
    Text(
        "Sin conexión. Datos guardados en el teléfono.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** A header row with the description icon; with [onClick] it toggles and shows a chevron. */
@Composable
fun RowHeader(
    title: String,
    expanded: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // The same tint applies to both the leading icon and the chevron.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(
                if (onClick != null) {
                    // onClickLabel names what the tap will do: "Ocultar" while expanded and "Ver"
                    // while collapsed.
                    Modifier.clickable(onClickLabel = if (expanded) "Ocultar" else "Ver", onClick = onClick)
                } else {
                    // With no onClick the row is not clickable, and the chevron below is left out
                    // as well.
                    Modifier
                },
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so the title alone carries the meaning for accessibility.
        Icon(painterResource(R.drawable.ic_description), contentDescription = null, tint = tint)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleSmall,
            )
            // Extra content sits under the title in the same weighted column, so it wraps within
            // the space left between the icons.
            content()
        }
        if (onClick != null) {
            // The chevron turns 90 degrees when expanded, so it points down instead of right.
            Icon(
                painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                modifier = Modifier.rotate(if (expanded) 90f else 0f),
                tint = tint,
            )
        }
    }
}

/** The post order in the settings sheet: its title and text, and the acknowledgement. */
@Composable
fun PostOrderBlock(postOrder: PostOrder?, state: DutyUiState, onAck: () -> Unit) {
    // A null order has two cases: postOrderNone set means the site has no order at all, and
    // otherwise the order simply has not loaded.
    if (postOrder == null) {
        Text(
            if (state.postOrderNone) "Sin consigna para este inmueble" else "Consigna no cargada",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // No onClick is passed, so the header does not toggle and the order body is always shown.
    RowHeader(title = postOrder.title) {
        Text(postOrder.body, style = MaterialTheme.typography.bodyMedium)
    }
    // The acknowledged chip takes precedence. An unacknowledged order shows the button only when
    // canAcknowledgeOrder is set, and the button stays disabled while busy.
    if (postOrder.acked) {
        StatusChip("Leída", R.drawable.ic_check, Tone.Ok)
    } else if (state.canAcknowledgeOrder) {
        TextButton(onClick = onAck, enabled = !state.busy) { Text("Marcar como leída") }
    }
}
