/*
 * Holds one queued logbook note per row of a Room outbox table, with its text, its link to an
 * entry, server ids once known, and sync progress.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are keyed by clientEventId, so each client event id maps to one row; serverEntryId,
 * serverNoteId and lastError may be null.
 */
@Entity(tableName = "logbook_note_outbox")
data class LogbookNoteEntity(
    @PrimaryKey val clientEventId: String,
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
