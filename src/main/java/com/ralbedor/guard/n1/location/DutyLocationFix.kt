/*
 * Pairs a duty location point with its elapsed-realtime fix timestamp.
 */
package com.ralbedor.guard.n1.location

import com.ralbedor.guard.n1.duty.GeoPoint

internal data class DutyLocationFix(
    val point: GeoPoint,
    val elapsedRealtimeNanos: Long,
)
