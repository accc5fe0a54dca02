package com.ralbedor.guard.n1.calls

/** Outcome of starting a call. */
sealed interface StartResult {
    /**
     * Only this outcome carries a call id.
     */
    data class Started(val callId: String) : StartResult
    data object Busy : StartResult
    data object Failed : StartResult
}
