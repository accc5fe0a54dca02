/*
 * Shows a notice after a visit's entry or exit is registered, offering an undo and then tracking
 * how that undo goes. EntryUndoNotice picks an auto-close delay for each EntryUndo variant and
 * runs a keyed effect that calls onDismiss when the delay ends. It then maps the variant to a
 * NoticeRow with a title, a SyncStage icon, optional detail and status text, and an optional
 * button. For an offered undo, it looks up the visit in state.inside to show the sync stage of the
 * entry or exit being undone.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.EntryUndo
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors
import kotlinx.coroutines.delay

/**
 * Aviso que ofrece deshacer una entrada o salida recién registrada y
 * muestra el avance del deshacer.
 */
@Composable
internal fun EntryUndoNotice(
    undo: EntryUndo,
    state: PorteriaUiState,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The delayed effect reads this holder, so a new onDismiss lambda from the caller is used when
    // the timer fires without restarting the timer.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Plazo tras el que el aviso se cierra solo; sin plazo queda en pantalla.
    val timeoutMillis = when (undo) {
        is EntryUndo.Offered -> 60_000L
        is EntryUndo.Undone -> 3_000L
        is EntryUndo.Refused -> if (undo.retry != null) 60_000L else null
        is EntryUndo.Sending -> null
    }
    // Because the effect is keyed on undo and the delay, moving from Offered to Sending cancels
    // the pending 60-second timer. Sending has no delay, so nothing new is scheduled and the
    // notice stays until the state changes again.
    LaunchedEffect(undo, timeoutMillis) {
        timeoutMillis?.let {
            delay(it)
            currentOnDismiss()
        }
    }

    // Undone auto-closes after 3 seconds with no button. A refused undo that has a retry offers
    // "Reintentar", which calls onUndo again, and closes after 60 seconds. One without a retry
    // shows "Listo", which calls onDismiss and has no timer, so it stays until tapped.
    when (undo) {
        is EntryUndo.Offered -> {
            // If the visit is no longer in the inside list, row is null and the stage falls back
            // to Confirmed for an exit or Local for an entry.
            val row = state.inside.firstOrNull { it.visitLocalId == undo.visitLocalId }
            // Estado del registro que se deshace: la salida o la entrada de la visita.
            val stage = if (undo.exit) (row?.checkoutStage ?: PorterSyncStage.Confirmed) else row?.entryStage ?: PorterSyncStage.Local
            // Se corresponde por orden de PorterSyncStage.
            val syncStage = when (stage.ordinal) {
                // This mapping depends only on declaration order, so reordering or inserting
                // PorterSyncStage constants silently changes which icon appears. A fifth constant
                // throws.
                0 -> SyncStage.Queued
                1 -> SyncStage.Sending
                2 -> SyncStage.Confirmed
                3 -> SyncStage.Unconfirmed
                else -> throw NoWhenBranchMatchedException()
            }
            // The first stage gets a fixed phrase, the third (Confirmed) gets no extra line, and
            // any other stage uses its SyncStage mark word. For example, ordinal 1 shows the word
            // for Sending.
            val honest = when (stage.ordinal) {
                0 -> "En el teléfono"
                2 -> null
                else -> syncStage.mark().word
            }
            val warnColors = colors(Tone.Warn)
            NoticeRow(
                stage = syncStage,
                title = if (undo.exit) "Salió" else "Entró",
                honest = honest,
                detail = buildAnnotatedString {
                    // Produces text such as "label · document", where only the document part may
                    // be tinted.
                    append(undo.label)
                    append(" · ")
                    // Un documento faltante se resalta con el color de advertencia.
                    if (undo.doc.missing) {
                        withStyle(SpanStyle(color = warnColors.content)) { append(undo.doc.text) }
                    } else {
                        append(undo.doc.text)
                    }
                },
                action = "Deshacer" to R.drawable.ic_undo,
                onAction = onUndo,
            )
        }

        // Uses the Confirmed icon to signal that the undo finished.
        EntryUndo.Undone ->
            NoticeRow(stage = SyncStage.Confirmed, title = "Deshecho")

        is EntryUndo.Sending ->
            NoticeRow(stage = SyncStage.Sending, title = "Deshaciendo")

        is EntryUndo.Refused -> NoticeRow(
            stage = SyncStage.Unconfirmed,
            title = undo.words,
            action = (if (undo.retry != null) "Reintentar" to R.drawable.ic_refresh else "Listo" to R.drawable.ic_check),
            onAction = if (undo.retry != null) onUndo else onDismiss,
        )
    }
}

@Composable
fun NoticeRow(
    stage: SyncStage,
    title: String,
    honest: String? = null,
    detail: AnnotatedString? = null,
    action: Pair<String, Int>? = null,
    onAction: () -> Unit = {},
) {
    // The tag "aviso-entro" is applied to every notice, whatever its variant or title.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("aviso-entro"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.touch)
                .padding(horizontal = GuardSpace.md),
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Merging descendants makes the icon, title, detail and status text one accessibility
            // node, while the button outside stays separately focusable.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusIcon(stage)
                Column {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    detail?.let {
                        // Detail is capped at two lines and cut with an ellipsis so a long label
                        // or document cannot grow the row.
                        Text(
                            it,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    honest?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            }
            // The pair holds the button label and a drawable resource id. With no action, no
            // button is drawn and onAction is never used.
            action?.let { (word, icon) ->
                BigAction(
                    label = word,
                    icon = icon,
                    onClick = onAction,
                    modifier = Modifier.testTag("deshacer"),
                    style = BigActionStyle.Outline,
                    iconAbove = false,
                )
            }
        }
    }
}
