package com.ralbedor.guard.n1.porter

/**
 * A step is one of Idle, Reading or Review, each with value equality.
 */
sealed interface PhotoStep {
    data object Idle : PhotoStep

    /** A reading of [target] is running under [ticket]. */
    data class Reading(val target: PhotoTarget, val ticket: Int) : PhotoStep

    /** The reading of [target] ended; [found] distinguishes a successful read from a failed one. */
    data class Review(val target: PhotoTarget, val found: Boolean) : PhotoStep
}
