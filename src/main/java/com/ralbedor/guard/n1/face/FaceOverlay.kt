package com.ralbedor.guard.n1.face

/**
 * What the shell may draw over the tap surface.
 */
sealed class FaceOverlay {
    /** The camera overlay for the current `attempt`, with an optional `retry` reason. */
    data class Camera(val attempt: Int, val retry: String?) : FaceOverlay()

    /** The consent overlay. */
    data object Consent : FaceOverlay()
}
