package com.ralbedor.guard.n1.outbox

import android.content.Context
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.PatrolCompleteRequest
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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

    /**
     * Sends the account's marks that have a server run, oldest first. A mark the server took (or
     * already had) leaves the queue; a transient failure stays PENDING and counts as retryable; a
     * 401 stays PENDING and ends the pass; any other refusal moves the mark to ATTENTION.
     */
    suspend fun flushPoints(client: GuardApiClient, accountId: String): FlushResult =
        send(flushable(pending(accountId), accountId), accountId) { item -> client.recordCheckpoint(item.runId!!, item.event()) }

    /**
     * Queues the close ("complete") of round [clientRunId], sent by [flushCloses] once the round's
     * marks are gone; one close per round. [pointsLeft] records a round closed with points unvisited.
     */
    suspend fun enqueueClose(
        clientRunId: String,
        serverRunId: String?,
        userId: String,
        completedAtEpochMs: Long,
        pointsLeft: Boolean,
    ): Boolean = enqueue(
        CheckpointOutboxItem(
            clientEventId = "close-$clientRunId",
            runId = serverRunId,
            localPatrolId = clientRunId,
            checkpointId = "",
            createdAtEpochMs = completedAtEpochMs,
            kind = "patrol_complete",
            accountId = userId,
            action = "complete",
            reason = if (pointsLeft) "points_left" else null,
        ),
    )

    /**
     * Sends the closes whose round has no mark left to send, under the same rules as
     * [flushPoints]. A confirmed close publishes its round in [RoundCloses].
     */
    suspend fun flushCloses(client: GuardApiClient, accountId: String): FlushResult =
        send(closable(pending(accountId), accountId), accountId) { item ->
            val capturedAt = Instant.ofEpochMilli(item.fixRecordedAtEpochMs ?: item.createdAtEpochMs).toString()
            client.completePatrol(item.runId!!, PatrolCompleteRequest(capturedAt = capturedAt)).also { result ->
                if (result is ApiResult.Ok) RoundCloses.ids.update { ids -> ids + item.localPatrolId }
            }
        }

    private suspend fun send(items: List<CheckpointOutboxItem>, accountId: String, post: (CheckpointOutboxItem) -> ApiResult<*>): FlushResult {
        var attempted = 0
        var succeeded = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        for (item in items) {
            attempted++
            when (val result = post(item)) {
                is ApiResult.Ok -> {
                    dao.delete(item.clientEventId, accountId)
                    succeeded++
                }
                is ApiResult.Err -> {
                    val status = result.status
                    val error = "$status ${result.message}"
                    errors += "${item.clientEventId}: $error"
                    when {
                        status == -1 || status == 408 || status == 429 || status in 500..599 -> {
                            dao.recordFailure(item.clientEventId, accountId, "PENDING", error, 1)
                            retryable++
                        }
                        // The bearer was refused: the rest waits for a new sign-in.
                        status == 401 -> {
                            dao.recordFailure(item.clientEventId, accountId, "PENDING", error, 1)
                            break
                        }
                        else -> dao.recordFailure(item.clientEventId, accountId, "ATTENTION", error, 1)
                    }
                }
            }
        }
        return FlushResult(attempted, succeeded, retryable, errors)
    }

    /** Marks of [accountId] still to be sent (ATTENTION and held marks left out). */
    suspend fun marksWaiting(accountId: String): Int = pending(accountId).count { item ->
        item.action != "complete" && item.syncState != "ATTENTION" && item.heldForShiftId == null
    }

    /** Marks and closes of [accountId] still to be sent (ATTENTION and held rows left out). */
    suspend fun roundWorkWaiting(accountId: String): Int = pending(accountId).count { item ->
        item.syncState != "ATTENTION" && item.heldForShiftId == null
    }

    /** Puts the close of round [localPatrolId] back in the queue with its failure cleared. */
    suspend fun clear(localPatrolId: String, accountId: String) {
        dao.closeFor(accountId, localPatrolId)?.let { close -> dao.requeue(close.clientEventId, accountId) }
    }

    /** Puts every row the server refused (ATTENTION) back in the queue for another try. */
    suspend fun requeueFailedNonRetryable(): Int = dao.all()
        .filter { row -> row.syncState == "ATTENTION" }
        .sumOf { row -> dao.requeue(row.clientEventId, row.accountId) }

    companion object {
        fun create(context: Context): CheckpointOutboxRepository =
            CheckpointOutboxRepository(GuardDatabase.get(context).checkpointOutboxDao())

        /**
         * A close is returned only if it has a runId and no non-complete item for the same
         * localPatrolId is still pending. ATTENTION items and a blank accountId are left out.
         */
        fun closable(pending: List<CheckpointOutboxItem>, accountId: String): List<CheckpointOutboxItem> {
            val open = pending
                .filter { item -> item.action != "complete" && item.syncState != "ATTENTION" && accountId.isNotBlank() && item.accountId == accountId }
                .map { item -> item.localPatrolId }
                .toSet()
            return closes(pending, accountId).filter { item ->
                val runId = item.runId
                runId != null && runId.isNotBlank() && item.localPatrolId !in open
            }
        }

        fun closes(pending: List<CheckpointOutboxItem>, accountId: String) = pending.filter { item ->
            item.action == "complete" && item.syncState != "ATTENTION" &&
                accountId.isNotBlank() && item.accountId == accountId
        }

        /**
         * A blank accountId matches nothing, so no items are returned.
         */
        fun flushable(pending: List<CheckpointOutboxItem>, accountId: String) = pending.filter { item ->
            item.action != "complete" &&
                !item.runId.isNullOrBlank() &&
                item.heldForShiftId == null &&
                item.syncState != "ATTENTION" &&
                accountId.isNotBlank() &&
                item.accountId == accountId
        }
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

/** The wire form of a mark: its code (QR or NFC) or skip reason, the fix and the form answers. */
fun CheckpointOutboxItem.event(): JsonObject = buildJsonObject {
    put("clientEventId", clientEventId)
    put("checkpointId", checkpointId)
    qrPayload?.let { put("qrPayload", it) }
    nfcUid?.let { put("nfcUid", it) }
    reason?.let { put("reason", it) }
    lat?.let { put("lat", it) }
    lng?.let { put("lng", it) }
    accuracyM?.let { put("accuracyM", it) }
    answersJson?.let { put("answers", Json.parseToJsonElement(it)) }
    put("capturedAt", Instant.ofEpochMilli(fixRecordedAtEpochMs ?: createdAtEpochMs).toString())
}
