package com.ralbedor.guard.n1.location

/**
 * The fix status last published by [DutyLocationFeed.judge], and the precision change that has not
 * lasted long enough yet to replace it.
 */
internal class SteadyGpsStatus {
    var last: GpsFixStatus? = null
    var drift: Drift? = null

    /** A change of precision in progress: toward a [worse] rank or a better one, since [sinceNanos]. */
    data class Drift(val worse: Boolean, val sinceNanos: Long)

    companion object {
        /** Good < Weak < Coarse; other states have no rank and are taken at once. */
        fun precisionRank(state: GpsFixStatus.State): Int? = when (state) {
            GpsFixStatus.State.Good -> 0
            GpsFixStatus.State.Weak -> 1
            GpsFixStatus.State.Coarse -> 2
            else -> null
        }
    }
}
