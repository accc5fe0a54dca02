package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient

/** The post-order acknowledgement outbox. */
class PostOrderAckOutboxRepository(val dao: PostOrderAckOutboxDao) {
    /** Every queued acknowledgement, of any account, oldest first. */
    suspend fun pending(): List<PostOrderAckOutboxItem> = dao.all().map { it.toItem() }

    /**
     * Sends the account's unconfirmed acknowledgements, oldest first; rows held for a shift and
     * rows in ATTENTION wait. A sent acknowledgement stays as a record with the server's ack time
     * and session. A transient failure stays PENDING and counts as retryable; a 401 stays PENDING
     * and ends the pass; any other refusal moves the row to ATTENTION.
     */
    suspend fun flush(client: GuardApiClient, accountId: String): CheckpointOutboxRepository.FlushResult {
        var attempted = 0
        var succeeded = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        val flushable = dao.all().filter {
            accountId.isNotBlank() && it.accountId == accountId && it.confirmedAt == null &&
                it.heldForShiftId == null && it.syncState != "ATTENTION"
        }
        for (row in flushable) {
            attempted++
            when (val result = client.ackPostOrder(row.orderId, row.sessionId, row.createdAtEpochMs)) {
                is ApiResult.Ok -> {
                    dao.confirm(result.value.ackedAt, result.value.sessionId ?: row.sessionId, row.clientEventId, accountId)
                    succeeded++
                }
                is ApiResult.Err -> {
                    val status = result.status
                    val error = "$status ${result.message}"
                    errors += "${row.clientEventId}: $error"
                    val transient = isTransient(status)
                    if (transient) retryable++
                    val state = if (transient || status == 401) "PENDING" else "ATTENTION"
                    // The queue's insert replaces the row by its clientEventId.
                    dao.enqueue(row.copy(syncState = state, attempts = row.attempts + 1, lastError = error))
                    if (status == 401) break
                }
            }
        }
        return CheckpointOutboxRepository.FlushResult(attempted, succeeded, retryable, errors)
    }
}

fun PostOrderAckOutboxEntity.toItem(): PostOrderAckOutboxItem = PostOrderAckOutboxItem(
    clientEventId, orderId, sessionId, createdAtEpochMs, accountId, syncState, attempts, lastError, confirmedAt, heldForShiftId,
)
