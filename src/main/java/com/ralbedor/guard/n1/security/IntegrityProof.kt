package com.ralbedor.guard.n1.security

/**
 * Device-integrity proof for a clock-in request.
 */
sealed class IntegrityProof {
    sealed class Available : IntegrityProof()

    /**
     * Set by ClockInIntegrity to a short code, e.g. `integrity_timeout`.
     */
    data class Unavailable(val reason: String) : IntegrityProof()
}
