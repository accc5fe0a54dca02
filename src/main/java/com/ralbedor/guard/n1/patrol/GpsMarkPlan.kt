/*
 * Either coordinates with optional accuracy and time, or the singleton NeedsReason.
 */
package com.ralbedor.guard.n1.patrol

sealed class GpsMarkPlan {
    data class WithFix(val lat: Double, val lng: Double, val accuracyM: Double?, val recordedAtEpochMs: Long?) :
        GpsMarkPlan()

    object NeedsReason : GpsMarkPlan()
}
