package com.ralbedor.guard.n1.ui

import android.app.Application

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ClockInRequest
import com.ralbedor.guard.n1.api.ClockInResponse
import com.ralbedor.guard.n1.face.FaceAttachment
import com.ralbedor.guard.n1.outbox.OutboxLogic
import com.ralbedor.guard.n1.outbox.PendingClockInDrain
import com.ralbedor.guard.n1.security.ClockInIntegrity
import com.ralbedor.guard.n1.security.IntegrityProof

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The clock-in send. Its order:
 *
 *   1. flush the parked points;
 *   2. refuse if marks are still waiting;
 *   3. take the integrity proof around the held work's settle, bounded
 *      by 2000 ms;
 *   4. read the face attachment and send;
 *   5. clear the attachment unless the reply is unconfirmed, then settle
 *      the record.
 */
internal suspend fun sendEnterDutyWork(
    model: DutyViewModel,
    record: EnterDutyRecord,
    scope: CoroutineScope,
): PendingClockInDrain.Outcome {
    // Points are flushed before counting waiting marks, so the count reflects only what that flush
    // left behind.
    model.outbox.flushPoints(model.api, record.accountId)
    // Any waiting mark refuses the clock-in locally; the reply is still interpreted and the record
    // still settled.
    val waiting = model.outbox.marksWaiting(record.accountId)
    val result: ApiResult<ClockInResponse> =
        if (waiting > 0) {
            // status -1, never submitted
            ApiResult.Err(
                -1,
                "clock-in waits for $waiting marks",
            )
        } else {
            val proof =
                ClockInIntegrity.proofWithin(
                    2000L,
                    Dispatchers.IO,
                ) { model.integrity.proof(2000L) }
            val available = proof as? IntegrityProof.Available
            val attached = model.faceAttachments.read(record.accountId, record.clientEventId)
            attachmentResult(
                model,
                record,
                available,
                attached,
            )
        }
    val reply = interpretEnterDutyReply(result, record)
    // Only an unconfirmed reply keeps the attachment for a retry.
    if (reply !is EnterDutyReply.Unconfirmed) {
        // The attachment read above stays stored until the reply is known, so an unconfirmed send
        // can retry with it.
        model.faceAttachments.clear(record.accountId, record.clientEventId)
    }
    // Settling runs on every path, including the local refusal.
    val settled = OutboxLogic.settle(model.getApplication<Application>(), record, reply)
    return PendingClockInDrain.Outcome(record, result, reply, settled)
}

/** Sends the clock-in of [record] with the integrity [proof] and the face [attached], when there are. */
internal fun attachmentResult(
    model: DutyViewModel,
    record: EnterDutyRecord,
    proof: IntegrityProof.Available?,
    attached: FaceAttachment?,
): ApiResult<ClockInResponse> = model.api.enterDuty(
    ClockInRequest(
        record.siteId, record.lat, record.lng, record.shiftId, record.clientEventId,
        record.overrideReason, record.overrideRequestId,
        integrityNonce = (proof as? IntegrityProof.Token)?.nonce, integrityToken = (proof as? IntegrityProof.Token)?.token,
        face = attached?.face, faceEnroll = attached?.faceEnroll, faceUnavailable = attached?.faceUnavailable,
    ),
)
