package com.ralbedor.guard.n1.outbox

/** The outbox of new-resident requests taken at the desk. */
class ResidentRequestOutboxRepository(val delegate: ResidentRequestDao) {
    /** Queues [entity]; false when the same clientEventId was already queued. */
    suspend fun enqueue(entity: ResidentRequestEntity): Boolean = delegate.insert(entity) != -1L

    suspend fun pending(accountId: String): List<ResidentRequestItem> = delegate.pending(accountId).map { it.toItem() }

    suspend fun forSite(accountId: String, siteId: String): List<ResidentRequestItem> = delegate.forSite(accountId, siteId).map { it.toItem() }
}
