/*
 * Holds a candidate fix's optional accuracy, mock flag and elapsed-realtime timestamp.
 */
package com.ralbedor.guard.n1.location

internal data class FixCandidate(
    val accuracyM: Double?,
    val mocked: Boolean,
    val elapsedRealtimeNanos: Long,
)
