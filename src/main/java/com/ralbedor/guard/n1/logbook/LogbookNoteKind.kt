package com.ralbedor.guard.n1.logbook

/** What a note added to a logbook entry records: a plain note, or the guard's exit. */
enum class LogbookNoteKind(val wire: String, val label: String) {
    Note("note", "Nota"),
    Exit("exit", "Salida");

    companion object {
        /** An unknown wire value reads as [Note]. */
        fun fromWire(value: String): LogbookNoteKind = entries.firstOrNull { it.wire == value } ?: Note
    }
}
