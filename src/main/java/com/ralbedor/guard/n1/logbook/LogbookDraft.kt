package com.ralbedor.guard.n1.logbook

/** Draft state for the Logbook tab. */
data class LogbookDraft(
    val entryType: LogbookEntryType,
    val title: String,
    val body: String,
    val photos: List<LogbookPhoto>,
    val clientEventId: String?,
)
