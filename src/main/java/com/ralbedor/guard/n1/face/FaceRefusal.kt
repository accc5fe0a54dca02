package com.ralbedor.guard.n1.face

/** Reasons a face check can be refused. */
sealed interface FaceRefusal {
    data object Required : FaceRefusal

    data object NotEnrolled : FaceRefusal

    data object Replay : FaceRefusal

    data class Mismatch(val attemptsLeft: Int) : FaceRefusal

    data object Exhausted : FaceRefusal

    data class LivenessFailed(val attemptsLeft: Int) : FaceRefusal

    data object InvalidProof : FaceRefusal

    data object Unavailable : FaceRefusal
}
