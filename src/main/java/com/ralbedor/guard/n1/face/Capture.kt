package com.ralbedor.guard.n1.face

/** What one camera session produced. */
sealed interface Capture {
    /** The session finished with a face proof. */
    class Done(val proof: FaceProof) : Capture

    /** The session failed, with the reason. */
    data class Failed(val why: CaptureFailure) : Capture

    /** Capturing is not supported here. */
    data object Unsupported : Capture
}
