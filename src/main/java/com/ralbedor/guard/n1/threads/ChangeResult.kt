package com.ralbedor.guard.n1.threads

/** The outcome of a change. */
sealed interface ChangeResult {
    data object Done : ChangeResult
    data object Offline : ChangeResult
    /**
     * Rejected may carry no code, so callers must handle null.
     */
    data class Rejected(val code: String?) : ChangeResult
}
