package com.ralbedor.guard.n1.outbox

import android.content.Context
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.TaskCompletionRequest
import com.ralbedor.guard.n1.location.LocationDuty
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The task-completion outbox. Its rows don't keep the duty session their task belongs to:
 * [dutySessionOf] gives the server session of the account's open duty, or null when it has none.
 */
class TaskOutboxRepository(
    val dao: TaskOutboxDao,
    val dutySessionOf: (accountId: String) -> String?,
) {
    /** Queues [item]; false when the same clientEventId was already queued. */
    suspend fun enqueue(item: TaskOutboxItem): Boolean =
        dao.insert(TaskOutboxEntity(item.clientEventId, item.instanceId, item.photoUri, item.createdAtEpochMs, item.accountId)) != -1L

    suspend fun pending(accountId: String): List<TaskOutboxItem> =
        dao.pending(accountId).map { TaskOutboxItem(it.clientEventId, it.instanceId, it.photoUri, it.createdAtEpochMs, it.accountId) }

    /**
     * Sends the account's queued completions to its open duty session, oldest first; without an
     * open duty they wait. A sent completion leaves the queue. A transient failure stays queued
     * and counts as retryable; a 401 stays queued and ends the pass; the table keeps no
     * ATTENTION state, so any other refusal drops the completion and lists its error.
     */
    /** Task instances of [accountId] with a completion still queued. */
    fun observePendingInstanceIds(accountId: String): Flow<Set<String>> =
        dao.observe(accountId).map { rows -> rows.map { it.instanceId }.toSet() }

    suspend fun flush(client: GuardApiClient, accountId: String): CheckpointOutboxRepository.FlushResult {
        var attempted = 0
        var succeeded = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        val sessionId = dutySessionOf(accountId) ?: return CheckpointOutboxRepository.FlushResult(0, 0, 0, emptyList())
        for (item in pending(accountId)) {
            attempted++
            when (val result = client.completeTask(sessionId, item.instanceId, TaskCompletionRequest(item.clientEventId, item.photoUri))) {
                is ApiResult.Ok -> {
                    dao.delete(item.clientEventId, accountId)
                    succeeded++
                }
                is ApiResult.Err -> {
                    val status = result.status
                    errors += "${item.clientEventId}: $status ${result.message}"
                    when {
                        status == -1 || status == 408 || status == 429 || status in 500..599 -> retryable++
                        status == 401 -> break
                        else -> dao.delete(item.clientEventId, accountId)
                    }
                }
            }
        }
        return CheckpointOutboxRepository.FlushResult(attempted, succeeded, retryable, errors)
    }

    companion object {
        /** The app's outbox: the session is the one of the duty saved for the account ([LocationDuty]). */
        fun create(context: Context): TaskOutboxRepository = TaskOutboxRepository(GuardDatabase.get(context).taskOutboxDao()) { accountId ->
            LocationDuty.saved(context)?.takeIf { it.accountId == accountId }?.sessionId
        }
    }
}
