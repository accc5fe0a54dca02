/*
 * Queues GPS points per session in a local outbox and delivers them to the server's batch
 * endpoint, oldest rows first. enqueue records an owner claim for the session, takes the next
 * sequence number from the DAO and a persisted floor, and then stores the row. flush walks each
 * session with pending rows, skips sessions claimed by another owner, checks rows on the phone and
 * posts them. It deletes rows once they are accepted or have been written to quarantine through
 * discard. The owner store is shared by enqueue, flush and the pending counts, so a session's
 * claim decides which caller may send and count its points.
 */
package com.ralbedor.guard.n1.outbox

import android.util.Log
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.PositionBatchPoint
import com.ralbedor.guard.n1.api.PositionBatchRequest
import com.ralbedor.guard.n1.api.PositionBatchResult
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.duty.GeoPoint
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persistent outbox of GPS points, delivered to the server in batches per
 * session. Points that cannot be delivered are written to the quarantine
 * before they are deleted.
 */
class PositionOutboxRepository(
    val dao: PositionOutboxDao,
    val quarantine: FilePositionQuarantine,
    val seqFloor: PositionSeqFloor,
    val owners: SessionOwnerStore,
) {
    /**
     * Clock used to stamp quarantined points.
     */
    val nowEpochMs: () -> Long = System::currentTimeMillis

    /**
     * Returns how many of the oldest rows the DAO dropped at its cap, or 0 when none were dropped.
     * The owner claim and the floor update both happen before the row is stored.
     */
    suspend fun enqueue(
        sessionId: String,
        ownerId: String,
        point: GeoPoint,
    ): Int {
        // A blank owner id claims nothing. A new claim drops the owner
        // entries of sessions that no longer have queued points.
        if (ownerId.isNotBlank() && owners.store.getString(sessionId, null) == null) {
            // Sessions that still hold queued rows keep their owner entries through the cleanup
            // below.
            val queued: Collection<String> = dao.sessionsWithPending()
            val store = owners.store
            if (!store.contains(sessionId)) {
                // Every owner entry whose session has no queued rows is stale. For example, with
                // keys A, B and C and only A queued, B and C are removed.
                val stale = store.all.keys.filter { it !in queued }
                val editor = store.edit()
                for (key in stale) {
                    editor.remove(key)
                }
                // The stale removals and the new claim go out together in a single commit.
                editor.putString(sessionId, ownerId).commit()
            }
        }
        // The persisted floor keeps seqs of a session increasing across
        // restarts.
        val floorPrefs = seqFloor.prefs
        // The stored floor applies only when it was written for this same session. A switch to any
        // other session starts the floor at 0.
        val floor = if (floorPrefs.getString("sessionId", null) == sessionId) {
            floorPrefs.getLong("nextSeq", 0L)
        } else {
            0L
        }
        // The DAO chooses the seq from its rows and the floor. If it returns 41, the floor becomes
        // 42.
        val nextSeq = dao.nextSeq(sessionId, floor)
        // The floor is written before the row is stored, so it already covers the seq handed out
        // here.
        seqFloor.prefs.edit().putString("sessionId", sessionId).putLong("nextSeq", nextSeq + 1L).commit()
        // Returns how many of the oldest points were dropped at the cap.
        val dropped = dao.store(
            sessionId,
            nextSeq,
            PositionOutboxDao.GeoPointLike(
                point.latitude,
                point.longitude,
                point.accuracyM,
                point.speedMps,
                point.provider,
                point.recordedAtEpochMs,
                point.mocked,
            ),
        )
        if (dropped > 0) {
            Log.w("PositionOutbox", "discarded $dropped oldest GPS points at the 50,000 point cap")
        }
        return dropped
    }

    /**
     * attempted counts rows posted, including rows posted again after a split. succeeded counts
     * rows deleted after acceptance. retry is true only when a transient error ended the flush.
     */
    data class FlushResult(
        val attempted: Int,
        val succeeded: Int,
        val errors: List<String>,
        val quarantined: Int,
        val retry: Boolean,
    )

    /**
     * Works through sessions one batch at a time. A login wait or a transient error ends the whole
     * flush early.
     */
    suspend fun flush(
        client: GuardApiClient,
        ownerId: String,
    ): FlushResult {
        /**
         * The session list is read once. Sessions that first get rows during this call wait for
         * the next flush.
         */
        val sessions = dao.sessionsWithPending()

        var attempted = 0
        var succeeded = 0
        var quarantined = 0
        val errors = ArrayList<String>()
        /**
         * A point passes when latitude is finite and within ±90, longitude is finite and within
         * ±180, and seq is non-negative. Accuracy and speed must each be absent or finite and
         * non-negative. For example, lat 91.0 or a NaN speed fails.
         */
        val isPhonePoint: (PositionOutboxEntity) -> Boolean = { e ->
            e.lat.isFinite() && e.lat >= -90.0 && e.lat <= 90.0 &&
                e.lng.isFinite() && e.lng >= -180.0 && e.lng <= 180.0 &&
                e.seq >= 0L &&
                (e.accuracyM == null || (e.accuracyM!!.isFinite() && e.accuracyM!! >= 0.0)) &&
                (e.speedMps == null || (e.speedMps!!.isFinite() && e.speedMps!! >= 0.0))
        }

        sessionLoop@ for (sessionId in sessions) {
            // Sessions claimed by another owner are left untouched.
            val owner = owners.store.getString(sessionId, null)
            // A session with no owner entry is sent by any caller.
            if (owner != null && owner != ownerId) continue
            // The limit is reset to 500 for each session and is halved on 413, so a smaller size
            // lasts only for the rest of that session.
            var batchLimit = 500
            while (true) {
                // The loop ends only when the session has no rows left or a step exits. Every
                // other pass either deletes the rows it read or shrinks the batch.
                val batch = dao.oldestForSession(sessionId, batchLimit)
                if (batch.isEmpty()) break
                // Points that fail phone-side validation are quarantined
                // instead of sent.
                val impossible = batch.filterNot { isPhonePoint(it) }
                val toSend = batch.filter { isPhonePoint(it) }
                if (impossible.isNotEmpty()) {
                    // Invalid rows are quarantined and deleted before sending, so the next read of
                    // the oldest rows cannot return them again.
                    quarantined += discard(sessionId, impossible.associate { it.seq to "invalid_on_phone" }, impossible)
                    errors += "$sessionId: ${impossible.size} points cannot be sent"
                }
                // When every row was invalid, all of them are already deleted, so the next pass
                // reads fresh rows.
                if (toSend.isEmpty()) continue
                attempted += toSend.size
                val request = PositionBatchRequest(
                    sessionId = sessionId,
                    points = toSend.map { point ->
                        PositionBatchPoint(
                            seq = point.seq,
                            lat = point.lat,
                            lng = point.lng,
                            recordedAt = Instant.ofEpochMilli(point.recordedAtEpochMs).toString(),
                            accuracyM = point.accuracyM,
                            speedMps = point.speedMps,
                            provider = point.provider?.take(32),
                            mocked = point.mocked,
                        )
                    },
                )

                val body = client.json.encodeToString(PositionBatchRequest.serializer(), request)
                val token = client.accessToken
                // Without a token no request is made. The 401 result leads to WaitForLogin below.
                val posted: ApiResult<PositionBatchResult> = if (token.isBlank()) {
                    ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
                } else {
                    val builder = Request.Builder()
                    builder.url("${client.root}/v1/positions/batch")
                    client.applyAuth(builder)
                    builder.header("Content-Type", "application/json")
                    val httpRequest = builder.post(body.toRequestBody(client.media)).build()
                    try {
                        client.client.newCall(httpRequest).execute().use { http ->
                            val text = http.body?.string() ?: ""
                            val code = http.code
                            if (code == 200) {
                                // A 200 body that fails to decode throws and is handled by the
                                // catch below, like a network failure.
                                ApiResult.Ok(client.json.decodeFromString(PositionBatchResult.serializer(), text))
                            } else {
                                // The error body is decoded on a best-effort basis. It is null
                                // when the text is not an ErrorBody.
                                val error = runCatching {
                                    client.json.decodeFromString(ErrorBody.serializer(), text)
                                }.getOrNull()
                                var message = GuardApiClient.errorMessage(error, text, code)
                                // A 401 for a sent token notifies the client before the result is
                                // classified.
                                if (code == 401 && token.isNotBlank()) {
                                    client.onUnauthorized()
                                }
                                if (code == 401 || code == 403) {
                                    message = "unauthorized/forbidden (fail closed): $message"
                                }
                                ApiResult.Err(
                                    http.code,
                                    message,
                                    RetryAfter.seconds(http.header("Retry-After")),
                                    error?.error,
                                    error?.attemptsLeft,
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from executing the call or decoding the reply becomes a
                        // result here instead of leaving flush.
                        e.asNetworkErr()
                    }
                }

                when (val result = posted) {
                    is ApiResult.Ok -> {
                        // Only the points listed in the receipt's rejections are treated as
                        // refused. Every other sent row counts as accepted.
                        val receipt = result.value
                        val rejected = mutableMapOf<Long, String>()
                        receipt.rejected.forEach { r ->
                            // The index is trusted only when it agrees with
                            // the seq; otherwise the point is looked up by
                            // seq, and unmatched entries are ignored.
                            val named = toSend.getOrNull(r.index)?.takeIf { r.seq == null || it.seq == r.seq }
                            val target = named ?: toSend.find { r.seq != null && it.seq == r.seq }
                            if (target != null) rejected[target.seq] = r.reason
                        }
                        val keep = toSend.map { it.seq }.filter { it !in rejected }
                        // succeeded adds what the DAO reports as deleted, not the number of kept
                        // seqs.
                        if (keep.isNotEmpty()) succeeded += dao.delete(sessionId, keep)
                        if (rejected.isNotEmpty()) {
                            quarantined += discard(sessionId, rejected, toSend)
                            errors += "$sessionId: ${rejected.size} points rejected"
                        }
                    }
                    is ApiResult.Err -> when (
                        val step = when {
                            // Transient: network, timeout, rate limit or a
                            // server error — the rows stay.
                            result.status == -1 || result.status == 408 ||
                                result.status == 429 || result.status in 500..599 ->
                                PositionBatchStep.RetryLater
                            // A 401 stops the flush without retry, leaving every row in place.
                            result.status == 401 -> PositionBatchStep.WaitForLogin
                            result.status == 413 -> PositionBatchStep.Split
                            // A 400 quarantines and deletes every sent row, and the loop then
                            // moves on to the session's next rows.
                            result.status == 400 -> PositionBatchStep.Refused()
                            // Any other 4xx keeps the session's rows unsent.
                            result.status in 400..499 -> PositionBatchStep.SkipSession
                            else -> PositionBatchStep.RetryLater
                        }
                    ) {
                        PositionBatchStep.Split -> {
                            // A single row that is still too large goes to
                            // quarantine.
                            if (batchLimit == 1) {
                                quarantined += discard(
                                    sessionId,
                                    toSend.associate { it.seq to "http_${result.status}" },
                                    toSend,
                                )
                            } else {
                                // Nothing is deleted here, so the next pass re-reads the same
                                // oldest rows with the smaller limit.
                                batchLimit = maxOf(1, batchLimit / 2)
                            }
                        }
                        is PositionBatchStep.Refused -> {
                            // The server refused the batch: its rows are
                            // quarantined before they are deleted.
                            quarantined += discard(
                                sessionId,
                                toSend.associate { it.seq to "http_${result.status}" },
                                toSend,
                            )
                            // Quarantined rows are also counted in quarantined. This entry only
                            // adds the batch status.
                            errors += "$sessionId: batch refused (http_${result.status})"
                        }
                        PositionBatchStep.SkipSession -> {
                            errors += "$sessionId: kept for its owner (${errorText(result)})"
                            // Leaves this session's remaining rows untouched and continues with
                            // the next session.
                            continue@sessionLoop
                        }
                        PositionBatchStep.WaitForLogin -> {
                            errors += "$sessionId: ${errorText(result)}"
                            // The flush ends with retry false. Sessions after this one are not
                            // attempted.
                            return FlushResult(attempted, succeeded, errors, quarantined, false)
                        }
                        PositionBatchStep.RetryLater -> {
                            errors += "$sessionId: ${errorText(result)}"
                            // The flush ends with retry true. The failed batch and all later
                            // sessions keep their rows.
                            return FlushResult(attempted, succeeded, errors, quarantined, true)
                        }
                        else -> error("unreachable")
                    }
                }
            }
        }
        /**
         * Reached only after every session was drained, skipped or left by a SkipSession step.
         */
        return FlushResult(attempted, succeeded, errors, quarantined, false)
    }

    /**
     * Formats a result's status and message for the errors list. Results that are not Err are
     * reported as unexpected.
     */
    fun errorText(result: ApiResult<*>): String = when (result) {
        is ApiResult.Err -> "${result.status} ${result.message}"
        else -> "unexpected"
    }

    /**
     * Only rows whose seq has a reason are quarantined and deleted. The return value is the DAO's
     * delete count. The quarantine write comes first, so if it throws, the delete is never reached
     * and the rows stay in the outbox.
     */
    suspend fun discard(
        sessionId: String,
        reasons: Map<Long, String>,
        rows: List<PositionOutboxEntity>,
    ): Int {
        // A single timestamp is shared by every point quarantined in this call.
        val now = nowEpochMs()
        val discarded = rows
            .filter { it.seq in reasons }
            .map {
                QuarantinedPoint(
                    sessionId = sessionId,
                    seq = it.seq,
                    lat = it.lat,
                    lng = it.lng,
                    recordedAtEpochMs = it.recordedAtEpochMs,
                    reason = reasons.getValue(it.seq),
                    quarantinedAtEpochMs = now,
                )
            }
        quarantine.add(discarded)
        // Only distinct reasons are logged, so a batch of 500 rows with one reason logs a single
        // value.
        Log.w("PositionOutbox", "discarded ${discarded.size} GPS points of $sessionId: ${reasons.values.distinct()}")
        return dao.delete(sessionId, discarded.map { it.seq })
    }

    /** [pendingCount] as it changes. */
    fun observePending(ownerId: String): Flow<Int> =
        dao.observePendingBySession().map { counts -> pendingOf(counts, ownerId) }

    /** Pending points of sessions that are unclaimed or owned by [ownerId]. */
    suspend fun pendingCount(ownerId: String): Int =
        dao.countPendingBySession().let { pendingOf(it, ownerId) }

    /**
     * Sums the points of sessions that are unclaimed or owned by ownerId. For example, A:10 (owner
     * X), B:5 (unclaimed) and C:3 (owner Y) give 15 for X.
     */
    fun pendingOf(
        counts: List<PositionOutboxDao.SessionCount>,
        ownerId: String,
    ): Int =
        counts
            .filter { row ->
                val owner = owners.store.getString(row.sessionId, null)
                // This matches the rule flush uses, so the count covers only points this owner may
                // send.
                owner == null || owner == ownerId
            }
            .sumOf { it.points }
}
