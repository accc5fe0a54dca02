package com.ralbedor.guard.n1.face

/**
 * What a resolved face request sends — exactly one of these.
 */
sealed interface FacePayload {
    /**
     * A captured proof, with the enroll data if any.
     */
    class Proof(val proof: FaceProof, val enroll: FaceEnroll?) : FacePayload

    /** No proof could be captured; [why] gives the reason. */
    data class Unavailable(val why: CaptureFailure) : FacePayload

    /**
     * Sends neither a proof nor a failure reason, unlike Unavailable, which carries why capture
     * failed.
     */
    data object None : FacePayload
}
