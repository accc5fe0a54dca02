package com.ralbedor.guard.n1.face

import com.ralbedor.guard.n1.ui.EnterDutyPrepare

/**
 * The face gate state. Every state carries the policy it was reached under.
 */
internal sealed interface FaceGateState {
    /**
     * Kept on every state, even Armed, which holds nothing else, so the policy in force is always
     * readable; since fields are vals, a new policy means building a new state.
     */
    val policy: FacePolicy

    /** Waiting for the next tap. */
    data class Armed(override val policy: FacePolicy) : FaceGateState

    /** Collecting what is needed before sending. `enroll`, `fix`, `capture` and `retry` are
     *  `null` until known. */
    data class Gathering(
        override val policy: FacePolicy,
        val step: FaceStep,
        val attempt: Int,
        val enroll: FaceEnroll? = null,
        val fix: EnterDutyPrepare? = null,
        val capture: Capture? = null,
        /** Reason shown for a retry, or `null`. */
        val retry: String? = null,
    ) : FaceGateState

    /**
     * The [payload] has been sent.
     */
    data class Sent(
        override val policy: FacePolicy,
        val step: FaceStep,
        val attempt: Int,
        val enroll: FaceEnroll?,
        val payload: FacePayload,
    ) : FaceGateState
}
