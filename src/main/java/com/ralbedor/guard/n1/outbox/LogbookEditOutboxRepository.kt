package com.ralbedor.guard.n1.outbox

/** The outbox of edits to logbook entries the server already has; one row per entry. */
class LogbookEditOutboxRepository(val delegate: LogbookEditDao) {
    /** Queues [entity]; a newer edit of the same entry replaces the queued one. */
    suspend fun save(entity: LogbookEditEntity) = delegate.insert(entity)

    suspend fun pending(accountId: String): List<LogbookEditEntity> = delegate.pending(accountId)
}
