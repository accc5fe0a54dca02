package com.ralbedor.guard.n1.outbox

import java.util.UUID

/**
 * Queues details for an SOS activation. Returns null when no server id is known for the
 * activation and its incident isn't waiting in the incident outbox either.
 */
suspend fun addSosDetailsOutbox(repository: SosDetailsOutboxRepository, sosClientEventId: String, accountId: String, knownServerId: String?, details: String, capturedAt: String, nowEpochMs: Long): SosDetailsOutboxEntity? {
    // A queued incident will get its server id later, so the entry may wait without one.
    val inHand = repository.incidents.countByClientEventId(sosClientEventId, accountId) > 0
    // The caller's id wins, then SosDeliveries. A null id is stored only while the incident is
    // queued; otherwise nothing is inserted.
    val serverId = knownServerId ?: SosDeliveries.deliveries[sosClientEventId] ?: if (inHand) null else return null
    val entity =
        SosDetailsOutboxEntity(
            id = UUID.randomUUID().toString(),
            accountId = accountId,
            sosClientEventId = sosClientEventId,
            sosServerId = serverId,
            details = details,
            capturedAt = capturedAt,
            createdAtEpochMs = nowEpochMs,
            attempts = 0,
            lastError = null,
        )
    repository.dao.insert(entity)
    return entity
}
