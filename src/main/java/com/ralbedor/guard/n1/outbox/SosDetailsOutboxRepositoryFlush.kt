package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient

/**
 * Sends the deliverable entries of [accountId] and reports how many were attempted, sent and
 * failed with a retryable error, together with the error messages.
 */
suspend fun SosDetailsOutboxRepository.flush(
    client: GuardApiClient,
    accountId: String,
): CheckpointOutboxRepository.FlushResult {
    // Entries given up below stay in this list, but they have no server id, so the send filter
    // skips them.
    val pending = dao.pendingForAccount(accountId)
    // An entry without a server id whose incident can no longer be delivered is given up:
    // record it as not delivered and clear it.
    pending.forEach { entity ->
        if (
            entity.sosServerId == null &&
            incidents.countRejectedByClientEventId(entity.sosClientEventId, accountId) > 0
        ) {
            SosDetailsOutboxRepository.answers[entity.id] = false
            dao.updateAnswer(entity.id, accountId)
        }
    }
    // Only entries with a server id and no incident still queued are sent; claiming them in
    // inFlight keeps a concurrent flush from sending them twice.
    val attempts =
        pending
            .filter {
                it.sosServerId != null && incidents.countByClientEventId(it.sosClientEventId, accountId) == 0
            }.filter { SosDetailsOutboxRepository.inFlight.add(it.id) }
            .let { claimed ->
                val current = dao.pendingForAccount(accountId).map { it.id }.toSet()
                claimed.filter { entity ->
                    (entity.id in current).also { if (!it) SosDetailsOutboxRepository.inFlight.remove(entity.id) }
                }
            }
    val errors = mutableListOf<String>()
    var sent = 0
    var failed = 0
    try {
        attempts.forEach { entity ->
            val result = client.addSosDetails(checkNotNull(entity.sosServerId), entity.details, entity.capturedAt)
            when (result) {
                is ApiResult.Ok -> {
                    SosDetailsOutboxRepository.answers[entity.id] = true
                    dao.updateAnswer(entity.id, accountId)
                    sent++
                }
                is ApiResult.Err -> {
                    // Every error is listed here, including permanent ones, as "id: status
                    // message".
                    errors += "${entity.id}: ${result.status} ${result.message}"
                    when (result.status) {
                        // Session expiry: keep the entry for a later retry without counting it as failed.
                        401 -> {
                            dao.updateError("${result.status} ${result.message}", entity.id, accountId)
                        }
                        -1, 408, 429 -> {
                            dao.updateError("${result.status} ${result.message}", entity.id, accountId)
                            failed++
                        }
                        in 500..599 -> {
                            dao.updateError("${result.status} ${result.message}", entity.id, accountId)
                            failed++
                        }
                        // Any other error is permanent: record it as not delivered and clear the entry.
                        else -> {
                            SosDetailsOutboxRepository.answers[entity.id] = false
                            dao.updateAnswer(entity.id, accountId)
                        }
                    }
                }
            }
        }
    } finally {
        // Releasing the claims in finally lets later flushes pick these entries up again, even
        // after a send throws.
        attempts.forEach { SosDetailsOutboxRepository.inFlight.remove(it.id) }
    }
    // 401 entries are counted in neither sent nor failed. For example, 5 attempted with 3
    // sent, 1 at 503 and 1 at 404 reports (5, 3, 1).
    return CheckpointOutboxRepository.FlushResult(attempts.size, sent, failed, errors)
}
