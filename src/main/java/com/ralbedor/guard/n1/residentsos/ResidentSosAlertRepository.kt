package com.ralbedor.guard.n1.residentsos

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import com.ralbedor.guard.n1.outbox.ResidentSosAlertDao
import com.ralbedor.guard.n1.outbox.ResidentSosAlertEntity
import com.ralbedor.guard.n1.outbox.toAlert
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Keeps resident SOS alerts in the local store and replays their receipt (`received`) and
 * acknowledgement (`en-route`) to the dispatch API.
 */
class ResidentSosAlertRepository(private val dao: ResidentSosAlertDao) {

    /** How one alert resolved during a flush pass. [Outcome.Closed] drops the row. */
    sealed class Outcome {
        data object Done : Outcome()
        data object Closed : Outcome()
        data class Failed(val status: Int, val message: String) : Outcome()
    }

    /** The alerts for [accountId]. */
    suspend fun alerts(accountId: String): List<ResidentSosAlert> =
        dao.alerts(accountId).map { it.toAlert() }

    /** A merged refetch for one local row. */
    sealed class Resolution {
        /** No open dispatch remains for the row. */
        data object Closed : Resolution()
        /** Still open — the merged [alert]. */
        data class Open(val alert: ResidentSosAlert) : Resolution()
    }

    /**
     * Records the acknowledge tap as a local write only; no API call is made here, [flush] sends it
     * later. Returns whether a row was updated.
     */
    suspend fun requestAck(accountId: String, dispatchId: String, nowEpochMillis: Long): Boolean =
        dao.requestAck(accountId, dispatchId, nowEpochMillis) > 0

    /**
     * Apply an inbound server status for one alert. A closed status deletes the row; an open status
     * is merged into the stored row. Scoped to [accountId] so another sign-in's rows can't be touched.
     */
    suspend fun applyServerStatus(accountId: String, item: DispatchDto) {
        // A closed status deletes the row even if it is not stored locally. An open status for an
        // unknown row is dropped below, never inserted.
        if (item.status in ResidentSosAlertLogic.CLOSED) {
            dao.delete(item.id, accountId)
            return
        }
        val current = dao.find(item.id, accountId) ?: return
        val merged = ResidentSosAlertLogic.merge(current.toAlert(), item, nowEpochMs = System.currentTimeMillis())
        dao.updateServerFields(
            merged.dispatchId, accountId, merged.incidentId, merged.title, merged.instructions, merged.serverStatus
        )
        if (merged.receiptConfirmed) dao.confirmReceipt(merged.dispatchId, accountId, merged.serverStatus)
        val ackConfirmedAt = merged.ackConfirmedAt
        if (ackConfirmedAt != null) {
            dao.confirmAck(merged.dispatchId, accountId, ackConfirmedAt, merged.serverStatus)
        }
    }

    /**
     * Remove ONLY [accountId]'s alerts that are not `Queued` and return them; any `Queued` row stays
     * in the store. A blank [accountId] clears nothing.
     */
    suspend fun endDuty(accountId: String): List<ResidentSosAlert> {
        if (accountId.isBlank()) return emptyList()
        // Queued rows stay so their pending acknowledgement can still be sent by a later flush.
        val delivered = alerts(accountId).filter { it.ackState != ResidentSosAckState.Queued }
        delivered.forEach { dao.delete(it.dispatchId, accountId) }
        return delivered
    }

    /**
     * Store a pushed dispatch as a new, unreceipted alert for [accountId]. Returns the stored alert,
     * or null when [accountId] or [dispatchId] is blank or the insert was ignored.
     */
    suspend fun storeFromPush(
        accountId: String,
        siteId: String,
        dispatchId: String,
        nowEpochMillis: Long
    ): ResidentSosAlert? {
        if (accountId.isBlank() || dispatchId.isBlank()) return null
        // A pushed alert starts as "sent" with empty title and instructions, which later server
        // updates fill in.
        val alert = ResidentSosAlert(
            dispatchId = dispatchId,
            accountId = accountId,
            siteId = siteId,
            incidentId = null,
            title = "",
            instructions = "",
            serverStatus = "sent",
            receivedOnPhoneAtEpochMs = nowEpochMillis
        )
        val entity = ResidentSosAlertEntity(
            alert.dispatchId, alert.accountId, alert.siteId, alert.incidentId, alert.title, alert.instructions,
            alert.serverStatus, alert.receivedOnPhoneAtEpochMs, alert.receiptConfirmed, alert.ackCapturedAtEpochMs,
            alert.ackConfirmedAt, alert.attempts, alert.lastError
        )
        return if (dao.insert(entity) != -1L) alert else null
    }

    // ── Live reconcile + outbox flush ─

    /** Live alerts for [accountId]. */
    fun observe(accountId: String): Flow<List<ResidentSosAlert>> =
        dao.observe(accountId).map { rows -> rows.map { it.toAlert() } }

    /**
     * Replay the pending receipts and acks for [accountId] one alert at a time through [send].
     * Closed alerts are deleted and returned; failures are recorded on their row, and network,
     * timeout, rate-limit and server errors count as transient. A blank [accountId] is a no-op.
     */
    suspend fun flush(client: GuardApiClient, accountId: String): ResidentSosFlush {
        if (accountId.isBlank()) {
            return ResidentSosFlush(CheckpointOutboxRepository.FlushResult(0, 0, 0, emptyList()), emptyList())
        }
        val pending = alerts(accountId).filter { ResidentSosAlertLogic.needsReceipt(it) || it.ackState == ResidentSosAckState.Queued }
        val failures = mutableListOf<String>()
        val closed = mutableListOf<ResidentSosAlert>()
        var sent = 0
        var transient = 0
        // The dispatch list is fetched at most once per pass.
        var cache: List<DispatchDto>? = null
        // Only a successful fetch is cached, so after an error the next 409 in the same pass
        // fetches the list again.
        val inbox: () -> List<DispatchDto>? = {
            cache ?: when (val r = client.listDispatch()) {
                is ApiResult.Ok -> r.value.also { cache = it }
                is ApiResult.Err -> null
            }
        }
        for (a in pending) {
            when (val o = send(client, accountId, a, inbox)) {
                Outcome.Done -> sent += 1
                Outcome.Closed -> {
                    dao.delete(a.dispatchId, accountId)
                    closed.add(a)
                }
                is Outcome.Failed -> {
                    failures.add("${a.dispatchId}: ${o.status} ${o.message}")
                    // For example, 422 records "refused" and 500 records its message cut to 200
                    // characters. 401, 404, 408, 409 and 429 are left out of "refused".
                    val code = when {
                        o.status == 403 && "not_on_duty" in o.message -> "not_on_duty"
                        o.status in 400..499 && o.status !in listOf(401, 404, 408, 409, 429) -> "refused"
                        else -> null
                    }
                    dao.recordFailure(a.dispatchId, accountId, code ?: o.message.take(200))
                    // Statuses -1, 408, 429 and 5xx count as transient. A 409 whose refetch failed
                    // is recorded but not counted.
                    if (o.status == -1 || o.status == 408 || o.status == 429 || o.status in 500..599) transient += 1
                }
            }
        }
        // Closed alerts count in the pending total but not as sent or failed.
        return ResidentSosFlush(CheckpointOutboxRepository.FlushResult(pending.size, sent, transient, failures), closed)
    }

    /**
     * Reconcile [inbox] into local state for [accountId] at [siteId]: open incident dispatches for the
     * site that are unknown locally are inserted, known ones get the server's changes, and local rows
     * missing from those dispatches that were received before [cutoffEpochMs] are removed. Returns the
     * rows actually inserted, plus the updated and removed rows.
     */
    suspend fun reconcile(
        accountId: String,
        siteId: String,
        inbox: List<DispatchDto>,
        cutoffEpochMs: Long,
        nowEpochMillis: Long
    ): ResidentSosReconcile {
        if (accountId.isBlank()) return ResidentSosReconcile(emptyList(), emptyList(), emptyList())
        val local = alerts(accountId)
        val fleetAuthoritative = inbox
            .filter { !it.incidentId.isNullOrBlank() && it.siteId == siteId && it.status !in ResidentSosAlertLogic.CLOSED }
        val localById = local.filter { it.accountId == accountId }.associateBy { it.dispatchId }
        val added = ArrayList<ResidentSosAlert>()
        val updated = ArrayList<ResidentSosAlert>()
        for (d in fleetAuthoritative) {
            val existing = localById[d.id]
            if (existing == null) {
                // Any open status other than "sent" already implies receipt on the server, so new
                // rows start receipt-confirmed.
                val acked = d.status in ResidentSosAlertLogic.ACKNOWLEDGED
                added.add(
                    ResidentSosAlert(
                        dispatchId = d.id,
                        accountId = accountId,
                        siteId = d.siteId,
                        incidentId = d.incidentId,
                        title = d.title,
                        instructions = d.instructions,
                        serverStatus = d.status,
                        receivedOnPhoneAtEpochMs = nowEpochMillis,
                        receiptConfirmed = d.status != "sent",
                        // An acknowledged dispatch keeps the server's en-route time, or now if it has none.
                        ackConfirmedAt = if (acked) d.enRouteAt ?: Instant.ofEpochMilli(nowEpochMillis).toString() else null
                    )
                )
            } else {
                val merged = ResidentSosAlertLogic.merge(existing, d, nowEpochMillis)
                // Only rows the merge actually changed (data class equality) are written back and
                // reported.
                if (merged != existing) updated.add(merged)
            }
        }
        val announceable = fleetAuthoritative.mapTo(HashSet()) { it.id }
        // Rows absent from the open dispatches are kept if received at or after the cutoff. A row
        // stored from a push after the inbox was fetched therefore survives this pass. Queued rows
        // are not exempt.
        val removed = local.filter { it.accountId == accountId && it.dispatchId !in announceable && it.receivedOnPhoneAtEpochMs < cutoffEpochMs }
        val inserted = ArrayList<ResidentSosAlert>()
        for (row in added) {
            val entity = ResidentSosAlertEntity(
                row.dispatchId, row.accountId, row.siteId, row.incidentId, row.title, row.instructions,
                row.serverStatus, row.receivedOnPhoneAtEpochMs, row.receiptConfirmed, row.ackCapturedAtEpochMs,
                row.ackConfirmedAt, row.attempts, row.lastError
            )
            // A -1 row id means the insert was ignored, so that row is not reported as inserted.
            if (dao.insert(entity) != -1L) inserted.add(row)
        }
        for (row in updated) {
            dao.updateServerFields(row.dispatchId, accountId, row.incidentId, row.title, row.instructions, row.serverStatus)
            if (row.receiptConfirmed) dao.confirmReceipt(row.dispatchId, accountId, row.serverStatus)
            val ackConfirmedAt = row.ackConfirmedAt
            if (ackConfirmedAt != null) {
                dao.confirmAck(row.dispatchId, accountId, ackConfirmedAt, row.serverStatus)
            }
        }
        removed.forEach { dao.delete(it.dispatchId, accountId) }
        return ResidentSosReconcile(inserted, updated, removed)
    }

    /**
     * Send one alert: PATCH `received` while the receipt is pending, then `en-route` with the
     * captured ack time. A 404 closes the alert, a 409 refetches the row through [resolve], any other
     * error fails this pass.
     */
    suspend fun send(
        client: GuardApiClient,
        accountId: String,
        alert: ResidentSosAlert,
        inbox: () -> List<DispatchDto>?
    ): Outcome {
        var a = alert
        if (ResidentSosAlertLogic.needsReceipt(a)) {
            // The receipt time sent is when the phone got the push, as ISO-8601 (epoch 0 becomes
            // "1970-01-01T00:00:00Z").
            val received = (client.updateDispatch(a.dispatchId, "received", Instant.ofEpochMilli(a.receivedOnPhoneAtEpochMs).toString()))
            when (received) {
                is ApiResult.Err -> when (received.status) {
                    404 -> return Outcome.Closed
                    // A 409 refetches the row and continues with the merged state.
                    409 -> when (val r = resolve(a, inbox, accountId)) {
                        null -> return Outcome.Failed(409, received.message)
                        Resolution.Closed -> return Outcome.Closed
                        is Resolution.Open -> a = r.alert
                    }
                    else -> return Outcome.Failed(received.status, received.message)
                }
                is ApiResult.Ok -> {
                    dao.confirmReceipt(a.dispatchId, accountId, received.value.status)
                    a = a.copy(receiptConfirmed = true, serverStatus = received.value.status)
                }
            }
        }
        // With no ack captured, a confirmed receipt finishes the alert.
        val ackAt = a.ackCapturedAtEpochMs ?: return Outcome.Done
        // An ack the server already confirmed is never sent again.
        if (a.ackConfirmedAt != null) return Outcome.Done
        val ack = client.updateDispatch(a.dispatchId, "en-route", Instant.ofEpochMilli(ackAt).toString())
        return when (ack) {
            is ApiResult.Err -> when (ack.status) {
                404 -> Outcome.Closed
                // After an ack 409, success needs the refetched row to show the ack as already
                // confirmed; an open row without it still fails this pass.
                409 -> when (val r = resolve(a, inbox, accountId)) {
                    null -> Outcome.Failed(409, ack.message)
                    Resolution.Closed -> Outcome.Closed
                    is Resolution.Open ->
                        if (r.alert.ackConfirmedAt != null) Outcome.Done else Outcome.Failed(409, ack.message)
                }
                else -> Outcome.Failed(ack.status, ack.message)
            }
            is ApiResult.Ok -> {
                // The server's en-route time is stored when returned; otherwise the device clock
                // at confirmation is used.
                dao.confirmAck(a.dispatchId, accountId, ack.value.enRouteAt ?: Instant.now().toString(), ack.value.status)
                Outcome.Done
            }
        }
    }

    /**
     * Refetch the dispatch list and merge the alert's open row into local state. Returns null when
     * the list can't be fetched and [Resolution.Closed] when no open row remains.
     */
    suspend fun resolve(alert: ResidentSosAlert, inbox: () -> List<DispatchDto>?, accountId: String): Resolution? {
        val fresh = inbox() ?: return null
        // A row that is present but closed resolves the same as a missing one.
        val row = fresh.firstOrNull { it.id == alert.dispatchId && it.status !in ResidentSosAlertLogic.CLOSED }
            ?: return Resolution.Closed
        val merged = ResidentSosAlertLogic.merge(alert, row, System.currentTimeMillis())
        if (merged.receiptConfirmed) dao.confirmReceipt(alert.dispatchId, accountId, merged.serverStatus)
        merged.ackConfirmedAt?.let { dao.confirmAck(alert.dispatchId, accountId, it, merged.serverStatus) }
        return Resolution.Open(merged)
    }
}
