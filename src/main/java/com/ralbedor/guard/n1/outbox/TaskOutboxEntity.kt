package com.ralbedor.guard.n1.outbox

/**
 * N1 — Entity form of a task-outbox entry.
 */
data class TaskOutboxEntity(
    val clientEventId: String,
    val instanceId: String,
    val photoUri: String?,
    val createdAtEpochMs: Long,
    val accountId: String,
)
