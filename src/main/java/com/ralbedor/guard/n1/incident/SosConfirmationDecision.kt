package com.ralbedor.guard.n1.incident

/** The SOS confirmation gate's answer to a press. */
sealed class SosConfirmationDecision {
    /** Stateless singleton. */
    data object Confirmed : SosConfirmationDecision()

    /**
     * Confirmation is still needed, until the given deadline. Absolute deadline in epoch
     * milliseconds, not a remaining duration.
     */
    data class ConfirmationRequired(val deadlineEpochMs: Long) : SosConfirmationDecision()
}
