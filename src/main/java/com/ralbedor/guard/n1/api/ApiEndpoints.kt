package com.ralbedor.guard.n1.api

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Only scheme, host and port count, so paths and queries never tell two origins apart.
 */
internal fun sameAddress(a: HttpUrl, b: HttpUrl): Boolean =
    a.scheme == b.scheme && a.host == b.host && a.port == b.port

/** Primary and fallback API origins, read from the settable [base] and [fallbackBase]. */
class ApiEndpoints {
    /** Time the session switched to the fallback origin, or null while on the primary. */
    @Volatile var onFallbackSince: Long? = null

    /**
     * Five minutes: 5 × 60 × 1000 = 300,000 ms.
     */
    val retryPrimaryAfterMs: Long = 5L * 60 * 1000
    val nowMs: () -> Long = System::currentTimeMillis

    /** The origin of [base]; null when it does not parse. */
    val primaryUrl: HttpUrl?
        get() = base.trim().toHttpUrlOrNull()

    /** Null when unset, unparsable, the primary is missing, or it is the same address as the primary. */
    val fallbackUrl: HttpUrl?
        get() {
            val raw = fallbackBase?.trim()?.takeIf { it.isNotEmpty() }
            val url = raw?.toHttpUrlOrNull()
            // A missing primary makes the lambda return true, so takeUnless drops the fallback as
            // well.
            return url?.takeUnless { sameAddress(it, primaryUrl ?: return@takeUnless true) }
        }

    companion object {
        val default: ApiEndpoints by lazy { ApiEndpoints() }

        /**
         * The API base URL (origin plus an optional path prefix) every client is built against.
         * One setting: a run points it at its server before making clients.
         */
        @Volatile var base: String = "https://api.service.example"

        /**
         * A second origin (for example `https://203.0.113.10:18443`) tried when the primary cannot
         * be reached; none unless a deployment sets it.
         */
        @Volatile var fallbackBase: String? = null
    }
}
