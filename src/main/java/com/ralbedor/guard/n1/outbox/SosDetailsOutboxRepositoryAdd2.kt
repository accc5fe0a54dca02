package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ThreadPageDto
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadRepository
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
            enqueuedAtMs = nowEpochMs,
        )
    repository.dao.insert(entity)
    return entity
}

/**
 * Merges a fetched thread page into the local caches and advances the thread's synced revision.
 * A short page covers the thread up to `thread.rev`; a full page only up to its highest message rev.
 */
suspend fun mergeThreadPage(dto: ThreadPageDto, repository: ThreadRepository, accountId: String, ref: ThreadRef) {
    for (message in dto.messages) repository.mergeChange(accountId, message)
    // For example, 30 messages with thread.rev 120 cover 120, while 50 messages topping out at rev
    // 88 cover 88. An empty page is short, so maxOf never sees an empty list.
    val covered: Long = if (dto.messages.size < 50) dto.thread.rev else dto.messages.maxOf { it.rev }
    // Without a local thread row, the messages are merged but no revision is recorded.
    val row = repository.dao.thread(accountId, ref.key) ?: return
    // maxOf keeps syncedRev from moving backwards when an older page arrives late.
    repository.dao.putThread(row.copy(syncedRev = maxOf(row.syncedRev, covered)))
}
