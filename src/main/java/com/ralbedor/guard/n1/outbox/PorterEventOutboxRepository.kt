package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.time.TimeClaim

/**
 * The gatehouse outbox of entries, exits and stay extensions. [media] carries the photos taken at
 * the gate, and [claimOf] turns a capture time into the time claim sent with each event.
 */
class PorterEventOutboxRepository(
    val dao: PorterEventDao,
    val media: MediaOutboxRepository,
    val claimOf: (String) -> TimeClaim?,
) {
    /** Queues [entity]; false when the same clientEventId was already queued. */
    suspend fun enqueue(entity: PorterEventEntity): Boolean = dao.insert(entity) != -1L

    suspend fun pending(accountId: String): List<PorterEventItem> = dao.pending(accountId).map { it.toItem() }

    suspend fun forSite(accountId: String, siteId: String): List<PorterEventItem> = dao.forSite(accountId, siteId).map { it.toItem() }
}
