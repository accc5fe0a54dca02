package com.ralbedor.guard.n1.face

/** Why no face proof could be captured, with the reason code sent as `faceUnavailable`. */
enum class CaptureFailure(val wire: String) {
    /** No camera, no frames, or the face models failed to load. */
    NoCamera("camera_unavailable"),

    /** The camera permission was refused. */
    Permission("permission_denied"),

    /** The liveness gesture was not seen in time. */
    Timeout("liveness_failed"),
}
