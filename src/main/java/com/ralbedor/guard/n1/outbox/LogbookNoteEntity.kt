package com.ralbedor.guard.n1.outbox

/**
 * One logbook note; both server ids may be null, unlike the client event ids.
 */
data class LogbookNoteEntity(
    val clientEventId: String,
    val accountId: String,
    val entryClientEventId: String,
    val serverEntryId: String?,
    val kind: String,
    val body: String,
    val occurredAt: String,
    val createdAtEpochMs: Long,
    val serverNoteId: String?,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
)
