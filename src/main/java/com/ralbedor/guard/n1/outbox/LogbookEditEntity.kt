/*
 * Room entity for one queued logbook edit, keyed by serverEntryId, so each server entry has at
 * most one row.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "logbook_edit_outbox")
data class LogbookEditEntity(
    @PrimaryKey val serverEntryId: String,
    val accountId: String,
    val title: String,
    val body: String,
    val createdAtEpochMs: Long,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
)
