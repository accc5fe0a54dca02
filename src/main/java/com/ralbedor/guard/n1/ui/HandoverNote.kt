package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.saveable.listSaver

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
