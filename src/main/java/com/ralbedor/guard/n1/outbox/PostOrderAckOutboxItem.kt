package com.ralbedor.guard.n1.outbox

/**
 * Projection of a post-order ack outbox row, with the same fields as the entity.
 */
data class PostOrderAckOutboxItem(
    val clientEventId: String,
    val orderId: String,
    val sessionId: String?,
    val createdAtEpochMs: Long,
    val accountId: String,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
    val confirmedAt: String?,
    val heldForShiftId: String?,
)
