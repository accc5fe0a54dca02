package com.ralbedor.guard.n1.outbox

/**
 * The outbox of notes added to logbook entries. [serverIdOf] gives the server id of an entry that
 * is itself still queued, once it has one.
 */
class LogbookNoteOutboxRepository(
    val dao: LogbookNoteDao,
    val serverIdOf: suspend (String) -> String?,
) {
    /** Queues [entity]; false when the same clientEventId was already queued. */
    suspend fun insertIgnore(entity: LogbookNoteEntity): Boolean = dao.insert(entity) != -1L

    suspend fun pending(accountId: String): List<LogbookNoteEntity> = dao.pending(accountId)
}
