/*
 * Renders the assistant card in Compose. AssistantCard asks its actions to refresh when it enters
 * composition, then draws a GuardCard holding the access-point row only for an AssistantUi.Shown
 * state with visible set to true. Private helpers build separate pieces: a header with avatar and
 * title, a note field with dictation, a lock notice, and a bordered reply box. The header and the
 * reply take colors from LocalGuardStatus, while the notice uses the Material color scheme.
 */
package com.ralbedor.guard.n1.assistant

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.ui.GuardCard
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.rememberDictation
import com.ralbedor.guard.n1.ui.trailingMic

/** Nombre visible de cada proveedor. */
val PROVIDER_NAMES = mapOf("anthropic" to "Anthropic")

/**
 * Interfaz del agente: solo se muestra con [AssistantUi.Shown] y
 * [visible]; en otro caso no renderiza nada.
 */
@Composable
fun AssistantCard(
    ui: AssistantUi,
    visible: Boolean,
    actions: AssistantActions
) {
    // Runs before the visibility check, so refresh happens even when nothing is drawn;
    // recompositions don't restart it.
    LaunchedEffect(Unit) { actions.refresh() }
    // An early return leaves this composable empty, for example a Shown state with visible false
    // draws nothing.
    if (ui !is AssistantUi.Shown || !visible) return
    GuardCard {
        AccessPointRow(ui, actions)
    }
}

/**
 * Draws the avatar as a circle of iconButton size with a hairline agent border, and the icon
 * padded by sm to fill it; the icon has a null description, so only the title is announced.
 */
@Composable
private fun Header() {
    val colors = LocalGuardStatus.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        // Avatar: icono en cápsula con el verde del agente.
        Surface(
            modifier = Modifier.size(GuardSize.iconButton),
            shape = CircleShape,
            color = colors.agentBg,
            border = BorderStroke(GuardSize.hairline, colors.agentLine),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_assistant),
                contentDescription = null,
                modifier = Modifier.padding(GuardSpace.sm).fillMaxSize(),
                tint = colors.agent,
            )
        }
        Text(
            "Asistente",
            modifier = Modifier.semantics(mergeDescendants = false) {},
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

@Composable
private fun AccessPointRow(ui: AssistantUi, actions: AssistantActions) {
}

/**
 * onNoteChange always receives the whole new text; the supporting text shows the character count,
 * and the field starts three lines tall.
 */
@Composable
private fun NoteField(note: String, onNoteChange: (String) -> Unit) {
    // Pide foco al entrar para abrir el teclado sobre la nota.
    val noteFocus = remember { FocusRequester() }
    // Dictated text is appended with a space, so "abc" plus "def" becomes "abc def"; a blank note
    // such as "  " is replaced by the heard text instead.
    OutlinedTextField(
        value = note,
        onValueChange = onNoteChange,
        modifier = Modifier.fillMaxWidth()
            .focusRequester(noteFocus),
        label = { Text("Nota") },
        trailingIcon = rememberDictation { heard -> onNoteChange(if (note.isBlank()) heard else "$note $heard") }
            .trailingMic("assistant-note-mic"),
        supportingText = { Text("${note.length}") },
        minLines = 3,
    )
    // Runs once after the field is composed, so the requester is already attached when focus is
    // requested.
    LaunchedEffect(Unit) { noteFocus.requestFocus() }
}

/**
 * Top alignment keeps the lock beside the first line when the text wraps, and weight(1f) gives the
 * text all remaining width.
 */
@Composable
private fun Notice(text: String) {
    val colors = MaterialTheme.colorScheme
    Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalAlignment = Alignment.Top) {
        Icon(painter = painterResource(R.drawable.ic_lock), contentDescription = null,
            modifier = Modifier.size(GuardSize.iconSmall), tint = colors.onSurfaceVariant)
        Text(text, modifier = Modifier.weight(1f), color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Full-width box in agent colors with a hairline border; tests find it by the
 * "asistente-respuesta" tag.
 */
@Composable
private fun Said(text: String) {
    val colors = LocalGuardStatus.current
    Surface(
        modifier = Modifier.fillMaxWidth()
            .testTag("asistente-respuesta"),
        shape = MaterialTheme.shapes.medium,
        color = colors.agentBg,
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(GuardSize.hairline, colors.agentLine),
    ) {
        Text(text)
    }
}
