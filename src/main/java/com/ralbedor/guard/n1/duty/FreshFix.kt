package com.ralbedor.guard.n1.duty

/**
 * The guard's position now, or the reason it is not trusted.
 */
sealed class FreshFix {
    /** A reading trusted as the guard's position. */
    data class Accepted(val point: GeoPoint) : FreshFix()

    /** The reading is not recent or precise enough. */
    data class Rejected(
        val reason: String = "La ubicación no es lo bastante reciente o precisa. " +
            "Intenta otra vez a cielo abierto.",
    ) : FreshFix()
}
