package com.ralbedor.guard.n1.security

/**
 * Device-integrity proof for a clock-in request.
 */
sealed class IntegrityProof {
    sealed class Available : IntegrityProof()

    /** A Play Integrity token and the nonce it was requested with (IntegrityClient). */
    data class Token(val nonce: String, val token: String) : Available()

    /**
     * Set by ClockInIntegrity to a short code, e.g. `integrity_timeout`.
     */
    data class Unavailable(val reason: String) : IntegrityProof()
}
