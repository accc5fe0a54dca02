/*
 * Decides whether a duty location fix is recent and unmocked enough to report.
 */
package com.ralbedor.guard.n1.location

import com.ralbedor.guard.n1.duty.GeoPoint

/**
 * Returns the fix's point for reporting, or null when the fix is mocked, has no
 * timestamp, lies after [nowNanos] or is older than [maxAgeNanos].
 */
internal fun DutyLocationFix.reportPoint(nowNanos: Long, maxAgeNanos: Long): GeoPoint? =
    if (point.mocked || elapsedRealtimeNanos <= 0 || nowNanos < elapsedRealtimeNanos ||
        nowNanos - elapsedRealtimeNanos > maxAgeNanos
    ) {
        // For example, with now at 10,000 ns, the fix at 4,000 and maxAge at 5,000, the age is
        // 6,000, which exceeds the limit, so the result is null.
        null
    } else {
        point
    }
