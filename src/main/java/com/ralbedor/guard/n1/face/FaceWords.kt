/*
 * Maps face refusals and camera failures to short Spanish messages. Each when has no else branch,
 * so every case must be listed.
 */
package com.ralbedor.guard.n1.face

/** Guard-facing Spanish for an enroll/verify [FaceRefusal]. */
fun refusedWhy(refusal: FaceRefusal): String =
    when (refusal) {
        // These three refusals show the same message, so the guard cannot tell them apart.
        FaceRefusal.Required, FaceRefusal.NotEnrolled, FaceRefusal.Replay -> "Falta tu rostro."
        is FaceRefusal.Mismatch, FaceRefusal.Exhausted -> "Rostro no coincide."
        is FaceRefusal.LivenessFailed -> "Rostro no verificado."
        FaceRefusal.InvalidProof -> "Foto no válida."
        FaceRefusal.Unavailable -> "Verificación no disponible."
    }

/** Guard-facing Spanish for a [CaptureFailure]. */
fun captureFailedWhy(why: CaptureFailure): String =
    when (why) {
        CaptureFailure.NoCamera -> "Cámara no disponible."
        CaptureFailure.Permission -> "Cámara sin permiso."
        // A timeout reads the same as a failed liveness check.
        CaptureFailure.Timeout -> "Rostro no verificado."
    }
