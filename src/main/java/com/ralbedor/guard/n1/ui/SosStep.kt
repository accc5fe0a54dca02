package com.ralbedor.guard.n1.ui

/** Visual state of the SOS control. */
sealed class SosStep {
    data object Ready : SosStep()

    /** Waiting for confirmation until [deadlineEpochMs]. */
    data class Confirming(val deadlineEpochMs: Long) : SosStep()

    /**
     * Cancelled and Expired carry no deadline; only Confirming holds one.
     */
    data object Cancelled : SosStep()

    data object Expired : SosStep()
}
