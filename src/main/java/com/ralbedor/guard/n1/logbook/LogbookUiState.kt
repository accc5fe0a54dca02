package com.ralbedor.guard.n1.logbook

import com.ralbedor.guard.n1.day.PastDay

/** Observable Logbook state. */
data class LogbookUiState(
    val rows: List<LogbookRow> = emptyList(),
    val pendingCount: Int = 0,
    val formError: String? = null,
    /** Informational, non-blocking message. */
    val statusMessage: String? = null,
    /** The inline "add a note" draft per row key. */
    val notes: Map<String, String> = emptyMap(),
    /** The notes shown under each row, by row key: queued ones first, then the server's. */
    val notesByKey: Map<String, List<LogbookNoteRow>> = emptyMap(),
    /** The row key that had a note added. */
    val notedKey: String? = null,
    /** The row key whose note was edited. */
    val editedKey: String? = null,
    /**
     * When non-null, a past shift's report is open and shown read-only instead of
     * the live logbook. Null = live.
     */
    val pastDay: PastDay? = null,
)
