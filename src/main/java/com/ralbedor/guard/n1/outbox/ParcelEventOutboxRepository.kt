package com.ralbedor.guard.n1.outbox

/** The parcel desk's outbox of receive and collect events. */
class ParcelEventOutboxRepository(val delegate: ParcelEventDao) {
    /** Queues [entity]; false when the same clientEventId was already queued. */
    suspend fun enqueue(entity: ParcelEventEntity): Boolean = delegate.insert(entity) != -1L

    suspend fun pending(accountId: String): List<ParcelEventItem> = delegate.pending(accountId).map { it.toItem() }

    suspend fun forSite(accountId: String, siteId: String): List<ParcelEventItem> = delegate.forSite(accountId, siteId).map { it.toItem() }
}
