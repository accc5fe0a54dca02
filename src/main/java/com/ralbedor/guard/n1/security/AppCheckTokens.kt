package com.ralbedor.guard.n1.security

/** The latest App Check token, which every authed request carries while it has not expired. */
object AppCheckTokens {

    /** An App Check token and the wall-clock time (epoch ms) at which it expires. */
    class Held(val expiresAtMs: Long, val token: String)

    /**
     * Volatile, so a value written on one thread is seen by others.
     */
    @Volatile
    @JvmField
    var held: Held? = null
}
