package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * N1 — Entity form of a task-outbox entry.
 */
@Entity(tableName = "task_outbox")
data class TaskOutboxEntity(
    @PrimaryKey val clientEventId: String,
    val instanceId: String,
    val photoUri: String?,
    val createdAtEpochMs: Long,
    val accountId: String,
)
