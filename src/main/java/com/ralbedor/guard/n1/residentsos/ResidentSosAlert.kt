package com.ralbedor.guard.n1.residentsos

/**
 * One resident-initiated SOS the guard's phone pulled up. Immutable value; derived flags keep
 * the call sites readable.
 */
data class ResidentSosAlert(
    val dispatchId: String,
    val accountId: String,
    val siteId: String,
    /** The incident spawned for this dispatch, if the server reported one. */
    val incidentId: String?,
    val title: String,
    val instructions: String,
    /** The dispatch row status as last reported by the server (e.g. `sent`, `en_route`). */
    val serverStatus: String,
    /** When this phone received the alert (epoch milliseconds). */
    val receivedOnPhoneAtEpochMs: Long,
    /** The receipt was confirmed by the server. */
    val receiptConfirmed: Boolean = false,
    /** A PIN-verified ACK was captured (local instant; sent to the server when reachable). */
    val ackCapturedAtEpochMs: Long? = null,
    /** The server confirmed the ACK; null ⇒ still queued / not reached. */
    val ackConfirmedAt: String? = null,
    val attempts: Int = 0,
    /** The last server error; refusals are shown void instead of as an error. */
    val lastError: String? = null,
) {
    /**
     * The guard's acknowledgment state: Confirmed (server has it) / Ringing (no ACK captured yet) /
     * Refused (the last error is a refusal) / Queued (captured on the phone, not yet confirmed).
     */
    val ackState: ResidentSosAckState
        get() = when {
            // Order matters: a server-confirmed ack wins even when this phone never captured one,
            // for example when the server status alone reported it.
            ackConfirmedAt != null -> ResidentSosAckState.Confirmed
            // Without a local capture the alert keeps ringing, even if lastError holds a refusal.
            ackCapturedAtEpochMs == null -> ResidentSosAckState.Ringing
            // Refusal only applies once an ACK was captured; any other error leaves it Queued for
            // retry.
            lastError in ResidentSosAlertLogic.REFUSALS -> ResidentSosAckState.Refused
            else -> ResidentSosAckState.Queued
        }

    /** The part of the dispatch title after "SOS residente ·", or a generic text when it is empty. */
    val place: String
        get() = title.substringAfter("SOS residente ·", title).trim().ifEmpty { "Un residente pidió ayuda" }
}
