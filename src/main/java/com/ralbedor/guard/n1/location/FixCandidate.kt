/*
 * Holds a candidate fix's optional accuracy, mock flag and elapsed-realtime timestamp.
 */
package com.ralbedor.guard.n1.location

data class FixCandidate(
    val accuracyM: Double?,
    val mocked: Boolean,
    val elapsedRealtimeNanos: Long,
)

/** A platform fix as a candidate: its accuracy only when it has one, and whether it is mocked. */
internal fun android.location.Location.toFixCandidate() = FixCandidate(
    if (hasAccuracy()) accuracy.toDouble() else null,
    if (android.os.Build.VERSION.SDK_INT >= 31) isMock else @Suppress("DEPRECATION") isFromMockProvider,
    elapsedRealtimeNanos,
)
