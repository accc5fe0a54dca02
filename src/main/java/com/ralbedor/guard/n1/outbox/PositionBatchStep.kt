package com.ralbedor.guard.n1.outbox

/**
 * Marker for batch outcomes; it has no methods, so callers branch on type.
 */
sealed interface PositionBatchStep {
    /** The server took the batch: [sent] seqs went through, [rejected] maps seqs to reasons. */
    data class Settled(val sent: List<Long>, val rejected: Map<Long, String>) : PositionBatchStep

    /** Network, timeout, rate limit or server error: the rows stay for a later flush. */
    data object RetryLater : PositionBatchStep

    /** The bearer was refused: the flush stops until the guard signs in again. */
    data object WaitForLogin : PositionBatchStep

    /** The batch was too large: it is sent again in halves. */
    data object Split : PositionBatchStep

    /** Another 4xx: the session's rows are kept for their owner. */
    data object SkipSession : PositionBatchStep

    /**
     * Carries no fields: every Refused equals every other, and toString always reports http_400.
     */
    class Refused : PositionBatchStep {
        override fun equals(other: Any?): Boolean = other is Refused

        override fun hashCode(): Int = -132809475

        override fun toString(): String = "Refused(reason=http_400)"
    }
}
