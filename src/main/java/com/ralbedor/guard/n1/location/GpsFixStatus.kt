/*
 * Reports a GPS fix's optional accuracy and timestamp, along with its state.
 */
package com.ralbedor.guard.n1.location

data class GpsFixStatus(
    val accuracyM: Double?,
    val state: State,
    val fixElapsedRealtimeNanos: Long,
) {
    enum class State { NoFix, Good, Weak, Coarse, Mocked }
}
