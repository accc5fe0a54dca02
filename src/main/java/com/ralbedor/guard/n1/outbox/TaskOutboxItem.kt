package com.ralbedor.guard.n1.outbox

/**
 * N1 — Queue item for the task outbox.
 */
data class TaskOutboxItem(
    val clientEventId: String,
    val instanceId: String,
    val photoUri: String?,
    val createdAtEpochMs: Long,
    val accountId: String,
)
