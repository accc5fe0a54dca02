package com.ralbedor.guard.n1.outbox

/** The task-completion outbox. */
class TaskOutboxRepository(val dao: TaskOutboxDao) {
    /** Queues [item]; false when the same clientEventId was already queued. */
    suspend fun enqueue(item: TaskOutboxItem): Boolean =
        dao.insert(TaskOutboxEntity(item.clientEventId, item.instanceId, item.photoUri, item.createdAtEpochMs, item.accountId)) != -1L

    suspend fun pending(accountId: String): List<TaskOutboxItem> =
        dao.pending(accountId).map { TaskOutboxItem(it.clientEventId, it.instanceId, it.photoUri, it.createdAtEpochMs, it.accountId) }
}
