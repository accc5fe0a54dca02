/*
 * Provides three composable lambdas for the guard screens. DocumentViewerContent turns an `open`
 * flag into a close callback for DocumentViewer, and that callback is the only place here that
 * writes state itself. EndShiftContent builds a scrollable end-of-shift confirmation from
 * DutyUiState and HandoverNote, with the chips fed by a tally from SosStep.shiftTally. DocumentRow
 * shows a status icon, a name and an outlined action. Data comes in through parameters and events
 * go back out through callbacks. The opt-in is needed because FlowRow is under
 * ExperimentalLayoutApi.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.ui.simple.BigAction
import com.ralbedor.guard.n1.ui.simple.BigActionStyle
import com.ralbedor.guard.n1.ui.simple.StatusChip
import com.ralbedor.guard.n1.ui.simple.StatusIcon

// Visor del documento abierto desde la fila; al cerrarse se apaga `open`.
internal val DocumentViewerContent: @Composable (ThreadRef, String, String, ThreadActions, MutableState<Boolean>) -> Unit =
    { ref, mediaId, name, actions, open ->
        val onClose: () -> Unit = remember(open) { { open.value = false } }
        DocumentViewer(ref, mediaId, name, actions, onClose)
    }

// Confirmación de fin de turno: resumen, nota de entrega y acciones.
internal val EndShiftContent: @Composable (DutyUiState, HandoverNote, (String) -> Unit, () -> Unit, () -> Unit) -> Unit =
    { state, note, onNoteChange, onConfirm, onCancel ->
        val tally = SosStep.shiftTally(state)
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = GuardSpace.lg, top = GuardSpace.xl, end = GuardSpace.lg, bottom = GuardSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Merged semantics make the decorative icon and the title read as a single
            // accessibility node.
            Row(
                Modifier.semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Its content description is null because the title next to it already says what
                // the dialog is.
                Icon(
                    painterResource(R.drawable.ic_logout),
                    contentDescription = null,
                    modifier = Modifier.size(GuardSize.icon),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    "¿Terminar turno?",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // FlowRow wraps the chips onto more lines when they don't fit the width, so a long
            // tally stays visible instead of being clipped.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            ) {
                // TallyChips gets both the computed tally and the raw state.
                TallyChips(tally, state)
            }
            // The field is controlled: it shows note.text and reports edits through onNoteChange,
            // so the text only changes once the caller updates `note`. maxLines limits the visible
            // height, not the note's length.
            OutlinedTextField(
                value = note.text,
                onValueChange = onNoteChange,
                modifier = Modifier.fillMaxWidth().testTag("terminar-nota"),
                textStyle = MaterialTheme.typography.bodyLarge,
                label = { Text("Nota") },
                maxLines = 5,
            )
            // `asking` is checked first, so the drafting chip wins over the origin chip whatever
            // note.by holds. When neither case matches, no chip is shown.
            if (note.asking) {
                StatusChip("Asistente redactando", R.drawable.ic_description, Tone.Info, Modifier.semantics {})
            } else if (note.by == NoteBy.Assistant) {
                StatusChip("Del asistente", R.drawable.ic_description, Tone.Info, Modifier.semantics {})
            }
            // The confirm button is disabled while state.busy is true, so it can't be tapped again
            // while that state is set.
            BigAction(
                "Sí, terminar",
                R.drawable.ic_logout,
                onConfirm,
                Modifier.fillMaxWidth(),
                BigActionStyle.Primary,
                false,
                enabled = !state.busy,
            )
            // Unlike the confirm button, cancel passes no `enabled` flag, so it does not depend on
            // state.busy.
            BigAction(
                "Cancelar",
                R.drawable.ic_close,
                onCancel,
                Modifier.fillMaxWidth(),
                BigActionStyle.Outline,
                false,
            )
        }
    }

// Fila de un documento: ícono de estado + nombre + acción.
internal val DocumentRow: @Composable (Pair<String, Int>, () -> Unit, String, SyncStage, String) -> Unit =
    { action, onAction, testTag, stage, name ->
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.touch)
                .padding(horizontal = GuardSpace.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            // weight(1f) gives this inner row all the width the action doesn't use, which pushes
            // the action to the end. Merged semantics read the icon and the name as one node.
            Row(
                Modifier
                    .weight(1f)
                    .semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
            ) {
                // The document name doubles as the icon's description, so screen readers announce
                // which document the status belongs to.
                StatusIcon(stage, description = name)
                Text(name, style = MaterialTheme.typography.titleMedium)
            }
            // The pair gives the label (first) and the drawable id (second). The tag is derived
            // from the caller's tag, so "doc-3" becomes "doc-3-accion".
            BigAction(
                action.first,
                action.second,
                onAction,
                Modifier.testTag("$testTag-accion"),
                BigActionStyle.Outline,
                false,
            )
        }
    }
