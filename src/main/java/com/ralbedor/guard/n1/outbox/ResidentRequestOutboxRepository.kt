package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.ResidentRequestCreateRequest

/** The outbox of new-resident requests taken at the desk. */
class ResidentRequestOutboxRepository(val delegate: ResidentRequestDao) {
    /** Queues [entity]; false when the same clientEventId was already queued. */
    suspend fun enqueue(entity: ResidentRequestEntity): Boolean = delegate.insert(entity) != -1L

    suspend fun pending(accountId: String): List<ResidentRequestItem> = delegate.pending(accountId).map { it.toItem() }

    suspend fun forSite(accountId: String, siteId: String): List<ResidentRequestItem> = delegate.forSite(accountId, siteId).map { it.toItem() }

    /**
     * Sends the account's flushable requests ([ResidentRequestOutboxLogic.flushable]). A sent
     * request stays as CONFIRMED with its server id and the server's decision. A transient failure
     * stays LOCAL and counts as retryable; a 401 stays LOCAL and ends the pass; any other refusal
     * moves the request to ATTENTION.
     */
    suspend fun flush(client: GuardApiClient, accountId: String): CheckpointOutboxRepository.FlushResult {
        var attempted = 0
        var succeeded = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        val rows = delegate.pending(accountId).associateBy { it.clientEventId }
        for (item in ResidentRequestOutboxLogic.flushable(rows.values.map { it.toItem() }, accountId)) {
            attempted++
            val row = rows.getValue(item.clientEventId)
            val request = ResidentRequestCreateRequest(item.clientEventId, item.unitId, item.displayName, item.email, item.capturedAt)
            when (val result = client.createResidentRequest(item.siteId, request)) {
                is ApiResult.Ok -> {
                    val sent = result.value.request
                    delegate.update(row.copy(serverRequestId = sent.id, decision = sent.status, syncState = "CONFIRMED", lastError = null))
                    succeeded++
                }
                is ApiResult.Err -> {
                    val status = result.status
                    val error = "$status ${result.message}"
                    errors += "${item.clientEventId}: $error"
                    val transient = isTransient(status)
                    if (transient) retryable++
                    val state = if (transient || status == 401) "LOCAL" else "ATTENTION"
                    delegate.update(row.copy(syncState = state, attempts = row.attempts + 1, lastError = error))
                    if (status == 401) break
                }
            }
        }
        return CheckpointOutboxRepository.FlushResult(attempted, succeeded, retryable, errors)
    }
}
