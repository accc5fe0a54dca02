package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.LogbookEntryDto
import com.ralbedor.guard.n1.api.LogbookPatchRequest

/** The outbox of edits to logbook entries the server already has; one row per entry. */
class LogbookEditOutboxRepository(val delegate: LogbookEditDao) {
    /** Queues [entity]; a newer edit of the same entry replaces the queued one. */
    suspend fun save(entity: LogbookEditEntity) = delegate.insert(entity)

    suspend fun pending(accountId: String): List<LogbookEditEntity> = delegate.pending(accountId)

    private suspend fun isCurrent(accountId: String, row: LogbookEditEntity): Boolean =
        pending(accountId).firstOrNull { it.serverEntryId == row.serverEntryId } == row

    /**
     * Sends the account's unsent edits through [send] (entry id, patch), oldest first. A sent edit
     * stays as CONFIRMED. A transient failure stays LOCAL and counts as retryable; a 401 stays
     * LOCAL and ends the pass; any other refusal moves the edit to ATTENTION.
     */
    suspend fun flush(
        accountId: String,
        send: (String, LogbookPatchRequest) -> ApiResult<LogbookEntryDto>,
    ): CheckpointOutboxRepository.FlushResult {
        var attempted = 0
        var succeeded = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        for (row in pending(accountId).filter { it.syncState != "CONFIRMED" && it.syncState != "ATTENTION" }) {
            attempted++
            when (val result = send(row.serverEntryId, LogbookPatchRequest(row.title, row.body))) {
                is ApiResult.Ok -> {
                    if (isCurrent(accountId, row)) delegate.update(row.copy(syncState = "CONFIRMED", lastError = null))
                    succeeded++
                }
                is ApiResult.Err -> {
                    val status = result.status
                    val error = "$status ${result.message}"
                    errors += "${row.serverEntryId}: $error"
                    val transient = isTransient(status)
                    if (transient) retryable++
                    val state = if (transient || status == 401) "LOCAL" else "ATTENTION"
                    if (isCurrent(accountId, row)) delegate.update(row.copy(syncState = state, attempts = row.attempts + 1, lastError = error))
                    if (status == 401) break
                }
            }
        }
        return CheckpointOutboxRepository.FlushResult(attempted, succeeded, retryable, errors)
    }
}
