package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.ralbedor.guard.n1.time.ChileTime
import java.time.OffsetDateTime

/** A handover note: its text, who it is by, and whether it is asking. */
data class HandoverNote(
    val text: String = "",
    val by: NoteBy = NoteBy.Phone,
    val asking: Boolean = false,
) {
    /**
     * The author is saved by enum name, so renaming a NoteBy constant breaks restoring saved
     * notes.
     */
    companion object {
        /** Keeps text and author across recreation; asking comes back as false. */
        val Saver = listSaver<HandoverNote, Any>(
            save = { listOf(it.text, it.by.name) },
            restore = { HandoverNote(it[0] as String, NoteBy.valueOf(it[1] as String)) },
        )
    }
}

/** Who wrote a note: typed on the phone, by the guard (dictated), or drafted by the assistant. */
enum class NoteBy {
    Phone,
    Guard,
    Assistant,
}

/**
 * The clock-out sheet's content: the handover note, the reason when leaving before the shift's
 * end, what is still to send, and the confirm and cancel buttons.
 */
@Composable
fun ClockOutPanel(
    state: DutyUiState,
    note: HandoverNote,
    onNote: (HandoverNote) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(GuardSpace.lg),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        Text("Terminar turno", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
        HandoverForm(note, onNote, enabled = !state.busy)
        val shiftEnd = state.assignedShift?.endsAt
        val early = shiftEnd != null && OffsetDateTime.now().isBefore(shiftEnd)
        if (early) WhyClockOutSheet(shiftEnd!!)
        if (state.queuePending > 0) {
            Banner("Sin enviar", "${state.queuePending} por enviar: se envían antes de cerrar el turno.", Tone.Warn)
        }
        PrimaryButton("Terminar turno", !state.busy, onConfirm, Modifier.testTag("terminar-confirmar"))
        SecondaryButton("Cancelar", true, onCancel)
    }
}

/** The handover note for the next guard, typed or dictated. */
@Composable
fun HandoverForm(note: HandoverNote, onNote: (HandoverNote) -> Unit, enabled: Boolean) {
    val dictation = rememberDictation(note) { heard ->
        onNote(note.copy(text = listOf(note.text, heard).filter { it.isNotBlank() }.joinToString(" "), by = NoteBy.Guard))
    }
    OutlinedTextField(
        value = note.text,
        onValueChange = { onNote(note.copy(text = it, by = NoteBy.Phone)) },
        modifier = Modifier.fillMaxWidth().testTag("entrega-nota"),
        enabled = enabled,
        label = { Text("Nota de entrega") },
        placeholder = { Text("Novedades para el turno siguiente") },
        minLines = 3,
        trailingIcon = dictation.trailingMic("entrega-mic"),
    )
}

/** The notice when the guard clocks out before the shift's end: the note should say why. */
@Composable
fun WhyClockOutSheet(shiftEnd: OffsetDateTime) {
    val end = shiftEnd.atZoneSameInstant(ChileTime.ZONE).format(ChileTime.HH_MM)
    Banner("Terminas antes de las $end", "Cuenta en la nota por qué sales antes.", Tone.Warn)
}
