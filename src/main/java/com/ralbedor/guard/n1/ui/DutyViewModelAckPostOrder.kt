/*
 * Acknowledges a post order, choosing the route by shift: an open shift calls the API on the IO
 * dispatcher, while a pending shift becomes a local error with no network call. Every error writes
 * a new outbox record, rereads that account's pending acks, reconciles the shown post order and
 * queue count from them, then schedules the outbox flush worker. Success also writes an outbox
 * record, this time with the server's ackedAt, then saves an acked copy of the order and shows it.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.PostOrderAckResultDto
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.outbox.PostOrderAckOutboxEntity
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.postorder.PostOrderLogic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Konfirmasi penerimaan post order.
 *
 * - [WorkingShift.Open] → kirim langsung ke server; sukses ⇒ catatan disimpan di outbox beserta
 *   `ackedAt` dari server, lalu post order di layar ditandai terkonfirmasi.
 * - [WorkingShift.Pending] atau server gagal → catatan disimpan di outbox (belum terkonfirmasi),
 *   antrean di layar diperbarui dan flush outbox dijadwalkan.
 */
suspend fun DutyViewModel.ackPostOrder(shift: WorkingShift, account: String, order: PostOrder, tappedAt: Long) {
    val orderId = order.id
    // Null for a pending shift, so a queued record then has no session id.
    val serverSessionId = (shift as? WorkingShift.Open)?.duty?.serverSessionId
    // Turning the pending case into Err(-1, ...) lets "not sent yet" and "server refused" share
    // the same queueing branch.
    val result = when (shift) {
        is WorkingShift.Open -> withContext(Dispatchers.IO) { api.ackPostOrder(order.id, serverSessionId, tappedAt) }
        // Clock-in belum dikonfirmasi ⇒ tidak dikirim ke server.
        is WorkingShift.Pending -> ApiResult.Err(-1, "clock_in_pending")
    }
    when (result) {
        is ApiResult.Err -> {
            // Shift yang clock-in-nya masih menunggu konfirmasi, supaya ack nanti ikut shift itu.
            val forShiftId = (shift as? WorkingShift.Pending)?.clockIn?.shiftId
            // Each call adds a new record under a random UUID, so tapping twice queues two
            // records.
            postOrderAckOutbox.dao.enqueue(
                PostOrderAckOutboxEntity(
                    UUID.randomUUID().toString(),
                    orderId,
                    serverSessionId,
                    tappedAt,
                    account,
                    "PENDING",
                    0,
                    null,
                    null,
                    forShiftId,
                )
            )
            // The account can change while the record is written; in that case the record stays
            // queued, but the screen of the new account is left alone.
            if (accountId() != account) return
            // Hanya antrean milik akun ini.
            val pendingAcksForAccount = postOrderAckOutbox.pending().filter { it.accountId == account }
            // Checked again because reading the outbox can also span an account switch.
            if (accountId() != account) return
            _state.update { state ->
                val reconciled = PostOrderLogic.reconcile(state.postOrder, pendingAcksForAccount)
                // The count covers only records whose confirmedAt is null; for example, three
                // pending records with one confirmed give Observed(OrderAcks, 2).
                val queue = state.queue.reduce(
                    QueueChange.Observed(QueueKind.OrderAcks, pendingAcksForAccount.count { it.confirmedAt == null }),
                )
                val clockInPending = shift is WorkingShift.Pending
                state.copy(
                    statusMessage = if (clockInPending) {
                        "Recibo guardado en el teléfono · se envía cuando se confirme tu entrada"
                    } else "Recibo en cola · sin confirmar",
                    // Clock-in yang masih menunggu bukan kesalahan ⇒ tanpa pesan error.
                    errorMessage = if (clockInPending) null else GuardErrorText.sentence(GuardOp.Ack, result.status, result.message),
                    busy = false,
                    queue = queue,
                    postOrderAckRecords = pendingAcksForAccount,
                    postOrder = reconciled,
                )
            }
            // Scheduled after the state update for both the pending and the failed case, so the
            // worker retries the queued records.
            OutboxFlushWorker.enqueue(getApplication(), apiBase)
        }
        is ApiResult.Ok -> {
            // A server success that arrives after an account switch is dropped without being
            // recorded locally.
            if (accountId() != account) return
            val dto: PostOrderAckResultDto = result.value
            // Unlike the failure path, this record carries dto.ackedAt, and its pending shift id
            // is null.
            postOrderAckOutbox.dao.enqueue(
                PostOrderAckOutboxEntity(
                    UUID.randomUUID().toString(),
                    orderId,
                    dto.sessionId ?: serverSessionId,
                    tappedAt,
                    account,
                    "PENDING",
                    0,
                    null,
                    dto.ackedAt,
                    null,
                )
            )
            if (accountId() != account) return
            // Copies every field of the order, taking the ack details from the server and falling
            // back to the local session and guard when the server leaves them null.
            val ackedOrder = PostOrder(
                version = order.version,
                id = orderId,
                siteId = order.siteId,
                title = order.title,
                body = order.body,
                publishedAt = order.publishedAt,
                ackedAt = dto.ackedAt,
                ackedSessionId = dto.sessionId ?: serverSessionId,
                guardId = dto.guardId ?: order.guardId,
                acked = true,
            )
            // Saved before the screen update; the account is not checked again between the two.
            withContext(Dispatchers.IO) { savePostOrderAck(account, ackedOrder) }
            // The queue count is not recomputed here, unlike in the failure branch.
            _state.update { state ->
                state.copy(
                    statusMessage = "Recibo confirmado por el servidor",
                    errorMessage = null,
                    busy = false,
                    // Hanya ganti kalau layar masih menampilkan order yang sama.
                    postOrder = if (state.postOrder?.id == ackedOrder.id) ackedOrder else state.postOrder,
                )
            }
        }
    }
}
