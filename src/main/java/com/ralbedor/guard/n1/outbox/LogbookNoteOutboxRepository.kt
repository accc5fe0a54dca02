package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.LogbookNoteCreateRequest
import com.ralbedor.guard.n1.api.LogbookNoteDto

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

    /**
     * Sends the account's unsent notes through [send] (entry id, request), oldest first; a note
     * whose entry has no server id yet waits for it. A sent note stays as CONFIRMED with its server
     * id. A transient failure stays LOCAL and counts as retryable; a 401 stays LOCAL and ends the
     * pass; any other refusal moves the note to ATTENTION.
     */
    suspend fun flush(
        accountId: String,
        send: (String, LogbookNoteCreateRequest) -> ApiResult<LogbookNoteDto>,
    ): CheckpointOutboxRepository.FlushResult {
        var attempted = 0
        var succeeded = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        for (row in pending(accountId).filter { it.syncState != "CONFIRMED" && it.syncState != "ATTENTION" }) {
            val entryId = row.serverEntryId ?: serverIdOf(row.entryClientEventId) ?: continue
            attempted++
            when (val result = send(entryId, LogbookNoteCreateRequest(row.clientEventId, row.kind, row.body, row.occurredAt))) {
                is ApiResult.Ok -> {
                    dao.update(row.copy(serverEntryId = entryId, serverNoteId = result.value.id, syncState = "CONFIRMED", lastError = null))
                    succeeded++
                }
                is ApiResult.Err -> {
                    val status = result.status
                    val error = "$status ${result.message}"
                    errors += "${row.clientEventId}: $error"
                    val transient = isTransient(status)
                    if (transient) retryable++
                    val state = if (transient || status == 401) "LOCAL" else "ATTENTION"
                    dao.update(row.copy(serverEntryId = entryId, syncState = state, attempts = row.attempts + 1, lastError = error))
                    if (status == 401) break
                }
            }
        }
        return CheckpointOutboxRepository.FlushResult(attempted, succeeded, retryable, errors)
    }
}
