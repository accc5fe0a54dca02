package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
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
 * The clock-out sheet's content: [EndShiftContent], where a typed note is the guard's, at most 4000
 * characters.
 */
@Composable
fun ClockOutPanel(
    state: DutyUiState,
    note: HandoverNote,
    onNote: (HandoverNote) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) = EndShiftContent(state, note, { onNote(note.copy(text = it.take(4000), by = NoteBy.Guard)) }, onConfirm, onCancel)

/** The shift's counts above zero as chips, and the work still to send. */
@Composable
fun TallyChips(tally: ShiftTally, state: DutyUiState) {
    listOf(
        tally.entered to "ingresos", tally.inside to "adentro", tally.parcelsWaiting to "encomiendas",
        tally.reports to "reportes", tally.pointsLeft to "puntos pendientes",
    ).filter { it.first > 0 }.forEach { (count, what) -> StatusChip("$count $what", Tone.Info) }
    if (state.queuePending > 0) StatusChip("${state.queuePending} por enviar", Tone.Warn)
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
