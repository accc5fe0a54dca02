package com.ralbedor.guard.n1.incident

/**
 * Two-step SOS: the first press arms the gate for a duty session, and a second press for the same
 * session within [WINDOW_MS] confirms it. A fresh gate has nothing pending.
 */
class SosConfirmationGate {
    private var armedKey: String? = null
    private var armedAtEpochMs: Long? = null

    fun request(now: Long, key: String?): SosConfirmationDecision {
        val requestedAt = armedAtEpochMs
        if (requestedAt != null && (key ?: "") == armedKey &&
            now >= requestedAt && now - requestedAt < WINDOW_MS
        ) {
            // Both fields are cleared after a confirmation, so the next request starts over.
            armedKey = null
            armedAtEpochMs = null
            return SosConfirmationDecision.Confirmed
        }
        armedKey = key ?: ""
        armedAtEpochMs = now
        return SosConfirmationDecision.ConfirmationRequired(now + WINDOW_MS)
    }

    /** Forgets a pending first press. */
    fun clear() {
        armedKey = null
        armedAtEpochMs = null
    }

    companion object {
        const val WINDOW_MS = 15000L
    }
}
