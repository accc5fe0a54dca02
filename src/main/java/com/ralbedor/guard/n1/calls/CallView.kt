package com.ralbedor.guard.n1.calls

// UI state of the current call.
data class CallView(
    val phase: CallPhase = CallPhase.Idle,
    val mode: CallMode = CallMode.Voice,
    val callId: String? = null,
    val outgoing: Boolean = false,
    val name: String = "",
    val ended: CallEnd? = null,
    // Time in ms when the call connected, if it has.
    val connectedAtMs: Long? = null,
) {
    /**
     * True in every phase other than Idle and Ended, such as while ringing or connected.
     */
    val busy: Boolean get() = phase != CallPhase.Idle && phase != CallPhase.Ended
}
