/*
 * The logbook panel of the LIBRO tab, with the note and edit labels as slot composables.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.day.DayPick
import com.ralbedor.guard.n1.day.DayRead
import com.ralbedor.guard.n1.logbook.LogbookNoteRow
import com.ralbedor.guard.n1.logbook.LogbookRow
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.simple.ErrorPanel
import com.ralbedor.guard.n1.ui.simple.StatusIcon
import com.ralbedor.guard.n1.ui.simple.asMark

internal val logbookNoteLambda: @Composable () -> Unit = {
    Text("Nota")
}

internal val logbookEditLambda: @Composable () -> Unit = {
    Text("Editar")
}

/**
 * The LIBRO panel: the day pick (today or yesterday), then that day's entries. Today's entries
 * take notes and edits and show their photos; a past day's are read-only. The logbook's status
 * line (saved, queued, refused) stands above them.
 */
@Composable
fun LogbookPanel(state: DutyUiState, actions: LogbookActions) {
    val book = state.logbook
    val past = book.pastDay
    LaunchedEffect(Unit) { actions.refresh() }
    Text("Libro", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
        FilterChip(past == null, { actions.showDay("today") }, { Text("Hoy") }, Modifier.testTag("dia-hoy"))
        FilterChip(past?.yesterday == true, { actions.showDay("yesterday") }, { Text("Ayer") }, Modifier.testTag("dia-ayer"))
    }
    (book.formError ?: book.statusMessage)?.let {
        Text(it, Modifier.testTag("libro-estado"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    if (past == null) {
        if (book.rows.isEmpty()) Text("Sin novedades hoy", color = MaterialTheme.colorScheme.onSurfaceVariant)
        book.rows.forEach { row -> key(row.key) { LogbookEntryCard(row, book.notesByKey[row.key].orEmpty(), actions, readOnly = false) } }
        return
    }
    Text(DayPick.label(past.day), style = MaterialTheme.typography.titleSmall)
    when (val read = past.read) {
        DayRead.Loading -> LoadingState("Cargando")
        DayRead.Failed -> ErrorPanel(
            "No cargó", "Reintentar", R.drawable.ic_refresh, { actions.showDay(past.day.toString()) },
            Modifier.fillMaxWidth(), R.drawable.ic_cloud_off,
        )
        is DayRead.Shown -> {
            // publish() turns a past day's answer into the rows of that day.
            @Suppress("UNCHECKED_CAST")
            val rows = read.value as List<LogbookRow>
            if (rows.isEmpty()) Text("Sin novedades ese día", color = MaterialTheme.colorScheme.onSurfaceVariant)
            rows.forEach { row -> LogbookEntryCard(row, emptyList(), actions, readOnly = true) }
        }
    }
}

/** One entry: type and title, text, time and author, sync mark, photos, notes, and its actions. */
@Composable
private fun LogbookEntryCard(row: LogbookRow, notes: List<LogbookNoteRow>, actions: LogbookActions, readOnly: Boolean) {
    var editor by rememberSaveable(row.key) { mutableStateOf<String?>(null) }
    val scheme = MaterialTheme.colorScheme
    Surface(
        Modifier.fillMaxWidth().testTag("libro-entrada-${row.key}"),
        shape = MaterialTheme.shapes.medium,
        color = scheme.surfaceContainerLow,
        border = BorderStroke(GuardSize.hairline, scheme.outlineVariant),
    ) {
        Column(Modifier.padding(GuardSpace.md), verticalArrangement = Arrangement.spacedBy(GuardSpace.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val heading = if (row.showsTitle && row.title.isNotBlank()) "${row.typeLabel}: ${row.title}" else row.typeLabel
                Text(heading, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                StatusIcon(asMark(row.stage, false), size = GuardSize.iconSmall)
            }
            Text(row.body, style = MaterialTheme.typography.bodyMedium)
            val time = ChileTime.parse(row.capturedAt)?.let { ChileTime.hhmm(it) }
            Text(
                listOfNotNull(time, row.guardName).joinToString(" · "),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (row.photoIds.isNotEmpty()) LogbookPhotoStrip(row.photoIds, actions.loadPhoto)
            notes.forEach { note ->
                Text("${note.kind.label}: ${note.body}", Modifier.testTag("libro-nota-${note.key}"), style = MaterialTheme.typography.bodySmall)
            }
            if (readOnly) return@Column
            Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
                if (row.canAddNote || row.serverEntryId != null) {
                    TextButton({ editor = "note"; actions.loadNotes(row.key) }, Modifier.testTag("libro-nota-${row.key}")) { logbookNoteLambda() }
                }
                if (row.canEdit) {
                    TextButton({ editor = "edit" }, Modifier.testTag("libro-editar-${row.key}")) { logbookEditLambda() }
                }
            }
            when (editor) {
                "note" -> LogbookNoteEditor(row, { editor = null }) { text, by ->
                    actions.addNote(row.key, text, by, false)
                    editor = null
                }
                "edit" -> LogbookTextEditor(row, { editor = null }) { text ->
                    actions.edit(row.key, text)
                    editor = null
                }
            }
        }
    }
}

/** Writing a note on [row]: the text, then save or cancel. */
@Composable
fun LogbookNoteEditor(row: LogbookRow, onClose: () -> Unit, onSave: (String, NoteBy) -> Unit) {
    var text by rememberSaveable(row.key) { mutableStateOf("") }
    OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().testTag("libro-nota-texto"), label = { Text("Nota") }, minLines = 2)
    Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
        SecondaryButton("Cancelar", true, onClose, Modifier.weight(1f))
        PrimaryButton("Guardar nota", true, { onSave(text, NoteBy.Phone) }, Modifier.weight(1f).testTag("libro-nota-guardar"))
    }
}

/** Correcting [row]'s text: its current text to change, then save or cancel. */
@Composable
fun LogbookTextEditor(row: LogbookRow, onClose: () -> Unit, onSave: (String) -> Unit) {
    var text by rememberSaveable(row.key) { mutableStateOf(row.body) }
    OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().testTag("libro-editar-texto"), label = { Text("Texto") }, minLines = 2)
    Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
        SecondaryButton("Cancelar", true, onClose, Modifier.weight(1f))
        PrimaryButton("Guardar", true, { onSave(text) }, Modifier.weight(1f).testTag("libro-editar-guardar"))
    }
}
