package com.ralbedor.guard.n1.residentsos

import com.ralbedor.guard.n1.api.DispatchDto
import java.time.Instant

/**
 * Pure state transitions of the local emergency alert store: no I/O, no Android.
 */
object ResidentSosAlertLogic {
    /** Server statuses that close a dispatch. */
    @JvmField
    val CLOSED = setOf("completed", "cancelled")

    /** Server statuses that count as a confirmed acknowledgment. */
    @JvmField
    val ACKNOWLEDGED = setOf("en_route", "on_site_verified", "on_site_unverified")

    /** Server refusals shown void instead of worth retrying. */
    @JvmField
    val REFUSALS = setOf("not_on_duty", "refused")

    /**
     * Merge the server's current picture of a dispatch onto the locally stored alert. Local
     * truths survive: a capturedAt is never cleared; lastError survives refresh but clears
     * when the server confirms the ack.
     */
    @JvmStatic
    fun merge(stored: ResidentSosAlert, dispatch: DispatchDto, nowEpochMs: Long): ResidentSosAlert {
        // ackConfirmedAt keeps its first value. Otherwise it falls back to enRouteAt, then to now
        // as an ISO-8601 UTC string.
        val acknowledged = dispatch.status in ACKNOWLEDGED
        // receiptConfirmed only ever flips to true: any status past "sent" implies receipt. A null
        // server incidentId keeps the stored one. ackCapturedAtEpochMs and attempts are never
        // touched here.
        return stored.copy(
            incidentId = dispatch.incidentId ?: stored.incidentId,
            title = dispatch.title,
            instructions = dispatch.instructions,
            serverStatus = dispatch.status,
            receiptConfirmed = stored.receiptConfirmed || dispatch.status != "sent",
            ackConfirmedAt = stored.ackConfirmedAt
                ?: if (acknowledged) dispatch.enRouteAt ?: Instant.ofEpochMilli(nowEpochMs).toString() else null,
            // a confirmed ack clears the refusal/error noise
            lastError = if (acknowledged) null else stored.lastError,
        )
    }

    /**
     * True iff the receipt should (re)fire for this alert: not yet confirmed, the dispatch is
     * still `sent`, and no refusal-class error is pending.
     */
    @JvmStatic
    fun needsReceipt(alert: ResidentSosAlert): Boolean =
        !alert.receiptConfirmed && alert.serverStatus == "sent" && alert.lastError !in REFUSALS
}
