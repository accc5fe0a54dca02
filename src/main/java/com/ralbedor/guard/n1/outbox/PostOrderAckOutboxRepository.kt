package com.ralbedor.guard.n1.outbox

/** The post-order acknowledgement outbox. */
class PostOrderAckOutboxRepository(val dao: PostOrderAckOutboxDao) {
    /** Every queued acknowledgement, of any account, oldest first. */
    suspend fun pending(): List<PostOrderAckOutboxItem> = dao.all().map { it.toItem() }
}

fun PostOrderAckOutboxEntity.toItem(): PostOrderAckOutboxItem = PostOrderAckOutboxItem(
    clientEventId, orderId, sessionId, createdAtEpochMs, accountId, syncState, attempts, lastError, confirmedAt, heldForShiftId,
)
