package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ThreadPageDto
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadRepository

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
