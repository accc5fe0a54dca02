package com.ralbedor.guard.n1.security

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Timeout and failure handling for obtaining an integrity proof on the
 * clock-in path.
 */
internal object ClockInIntegrity {
    /** Matches the `integrity_nonce_invalid` rejection in an API error body. */
    val NONCE_REJECTED = Regex("integrity_nonce_invalid")

    /**
     * Runs [request] in its own supervisor scope on [dispatcher], waiting at
     * most [timeoutMs] for it. A failed request yields
     * [IntegrityProof.Unavailable] with reason `integrity_request_failed`;
     * on timeout the request is cancelled and the reason is
     * `integrity_timeout`.
     */
    suspend fun proofWithin(
        timeoutMs: Long,
        dispatcher: CoroutineDispatcher,
        request: suspend () -> IntegrityProof,
    ): IntegrityProof {
        val scope = CoroutineScope(SupervisorJob() + dispatcher)
        val deferred = scope.async {
            try {
                request()
            } catch (_: Throwable) {
                IntegrityProof.Unavailable("integrity_request_failed")
            }
        }
        // The deferred never yields null, so null here means only that the timeout elapsed.
        val result = withTimeoutOrNull(timeoutMs) { deferred.await() }
        if (result == null) {
            // The scope is not tied to the caller, so without this the request would keep running
            // after the timeout.
            deferred.cancel()
            return IntegrityProof.Unavailable("integrity_timeout")
        }
        return result
    }
}
