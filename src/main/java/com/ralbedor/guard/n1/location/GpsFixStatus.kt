/*
 * Reports a GPS fix's optional accuracy and timestamp, along with one of four states.
 */
package com.ralbedor.guard.n1.location

data class GpsFixStatus(
    val accuracyM: Double?,
    val state: State,
    val fixElapsedRealtimeNanos: Long,
) {
    enum class State { NO_FIX, PROVIDER_DISABLED, OUTSIDE_REPORTING_SHAPE, CURRENT }
}
