package com.ralbedor.guard.n1.outbox

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The checkpoint outbox: marks and round closes waiting to reach the server. */
class CheckpointOutboxRepository(val dao: CheckpointOutboxDao) {
    /** What one flush pass did; the per-kind senders of the outbox all report in this form. */
    data class FlushResult(
        val attempted: Int,
        val succeeded: Int,
        val retryableFailures: Int,
        val errors: List<String>,
    ) {
        /**
         * Takes errors first. retryableFailures is always 0 through this constructor.
         */
        constructor(errors: List<String>, attempted: Int, succeeded: Int) : this(attempted, succeeded, 0, errors)
    }

    /** Queues [item]; false when an event with the same clientEventId was already queued. */
    suspend fun enqueue(item: CheckpointOutboxItem): Boolean = dao.insert(item.toEntity()) != -1L

    /** The rows of [accountId], oldest first. */
    suspend fun pending(accountId: String): List<CheckpointOutboxItem> = dao.pending(accountId).map { it.toItem() }

    fun observe(accountId: String): Flow<List<CheckpointOutboxItem>> = dao.observe(accountId).map { rows -> rows.map { it.toItem() } }

    /** Gives the server run id to the patrol's rows that have none yet. */
    suspend fun bindRunId(localPatrolId: String, runId: String, accountId: String): Int =
        dao.bindRunId(runId, localPatrolId, accountId)

    /** Number of queued rows and the creation time of the oldest one. */
    suspend fun summary(): QueueSummary = dao.summary()

    companion object {
        fun create(context: Context): CheckpointOutboxRepository =
            CheckpointOutboxRepository(GuardDatabase.get(context).checkpointOutboxDao())
    }

}

/** The row form of an item; every field is copied by name. */
fun CheckpointOutboxItem.toEntity(): CheckpointOutboxEntity = CheckpointOutboxEntity(
    clientEventId = clientEventId, runId = runId, localPatrolId = localPatrolId, checkpointId = checkpointId,
    qrPayload = qrPayload, nfcUid = nfcUid, lat = lat, lng = lng, answersJson = answersJson,
    createdAtEpochMs = createdAtEpochMs, kind = kind, accountId = accountId, syncState = syncState,
    attempts = attempts, lastError = lastError, action = action, reason = reason, accuracyM = accuracyM,
    fixRecordedAtEpochMs = fixRecordedAtEpochMs, heldForShiftId = heldForShiftId,
)
