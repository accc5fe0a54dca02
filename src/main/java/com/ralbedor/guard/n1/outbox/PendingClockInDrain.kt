package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ClockInResponse
import com.ralbedor.guard.n1.face.FaceAttachment
import com.ralbedor.guard.n1.face.FaceAttachmentStore
import com.ralbedor.guard.n1.location.OpenDuty
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult
import com.ralbedor.guard.n1.ui.EnterDutyClientEventStore
import com.ralbedor.guard.n1.ui.EnterDutyRecord
import com.ralbedor.guard.n1.ui.EnterDutyReply
import com.ralbedor.guard.n1.ui.asPendingRequest
import com.ralbedor.guard.n1.ui.interpretEnterDutyReply
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The drain for a clock-in held because checkpoint marks were still waiting to flush when the
 * guard entered the zone. It clears the record only after the server has a definite say, and the
 * picture is also only dropped after that.
 * * The outcome is published to the drained flow and the callback after the local settlement ran.
 * * The drained event is a flow, not a signal: a `SharedFlow` with `replay = 1` keeps the last one.
 */
internal object PendingClockInDrain {

    /** What the drain reports once the server has spoken for sure. */
    data class Outcome(
        /** The exact record the POST answered for. */
        val record: EnterDutyRecord,
        val reply: ApiResult<ClockInResponse>,
        val answer: EnterDutyReply,
        val settled: HeldDutyWork.Settled,
    )

    /**
     * replay = 1 hands the last outcome to a collector that subscribes after the drain ran.
     * Because of DROP_OLDEST, tryEmit never fails, so a slow collector loses older outcomes
     * instead of holding up the flush.
     */
    private val drained =
        MutableSharedFlow<Outcome>(
            replay = 1,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    val outcomes: SharedFlow<Outcome> = drained

    suspend fun flush(
        store: EnterDutyClientEventStore,
        duty: OpenDuty?,
        accountId: String,
        send: (EnterDutyRecord, FaceAttachment?) -> ApiResult<ClockInResponse>,
        onOutcome: (Outcome) -> Unit,
        settle: suspend (EnterDutyRecord, EnterDutyReply) -> HeldDutyWork.Settled,
        readReceipt: suspend () -> Int,
        faceStore: FaceAttachmentStore,
    ): FlushResult {
        val record =
            store.read(accountId)
                ?.takeIf {
                    // A record that carries an override reason is left alone, and so is an account
                    // whose open duty already belongs to it. Both are reported as all zeros.
                    it.overrideReason == null &&
                        duty?.accountId != accountId
                } ?: return FlushResult(0, 0, 0, emptyList())
        val receiptPending = readReceipt()
        // While any mark is still unsent, nothing is sent and the clock-in counts once in the
        // third slot.
        if (receiptPending > 0) {
            // The clock-in waits until the pending marks have flushed
            return FlushResult(
                0,
                0,
                1,
                listOf("clock-in waits for $receiptPending marks"),
            )
        }
        val ref = record.clientEventId
        val face = faceStore.read(accountId, ref)
        val result = send(record, face)
        val reply = interpretEnterDutyReply(result, record)
        val stillWaiting = reply is EnterDutyReply.Unconfirmed
        // The picture survives an unconfirmed reply, so the next flush sends the same attachment again.
        if (!stillWaiting) faceStore.clear(accountId, ref)
        if (stillWaiting) {
            val status = (result as? ApiResult.Err)?.status
            // Timeouts, throttling, server errors and no-response are worth a retry
            val transient =
                status != null &&
                    (status == -1 || status == 408 || status == 429 || status in 500..599)
            return FlushResult(
                1,
                0,
                if (transient) 1 else 0,
                listOf("clock-in $status"),
            )
        }
        // Definite refusals drop the stored record for the account, and a blank account id never
        // deletes a file. A pending override replaces the record with the request awaiting that
        // decision.
        when (reply) {
            is EnterDutyReply.ShiftFinished,
            is EnterDutyReply.Rejected,
            is EnterDutyReply.NeedsOverride,
            is EnterDutyReply.OverrideRefused,
            is EnterDutyReply.FaceRefused,
            -> if (!accountId.isBlank()) store.fileFor(accountId).delete()
            is EnterDutyReply.OverridePending -> store.save(record.asPendingRequest(reply.requestId))
            is EnterDutyReply.Confirmed,
            is EnterDutyReply.Unconfirmed,
            -> Unit
        }
        val settled = settle(record, reply)
        val outcome = Outcome(record, result, reply, settled)
        drained.tryEmit(outcome)
        onOutcome(outcome)
        // The second slot counts only Ok replies. A definite answer that came back as an Err
        // counts as handled, and its status goes in the messages.
        return FlushResult(
            1,
            if (result is ApiResult.Ok) 1 else 0,
            0,
            if (result is ApiResult.Err) listOf("clock-in ${result.status}") else emptyList(),
        )
    }
}
