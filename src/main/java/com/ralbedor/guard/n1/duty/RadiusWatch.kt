package com.ralbedor.guard.n1.duty

/**
 * Whether the guard is committed as inside the site's radius, and the streaks that move that
 * commitment: entering needs [insideSince] to be old enough, leaving needs [outsideFixes] outside
 * fixes since [outsideSince]. Times are elapsed-realtime nanoseconds of the fixes.
 */
class RadiusWatch {
    var inside: Boolean = false
    var insideSince: Long? = null
    var outsideSince: Long? = null
    var outsideFixes: Int = 0

    /** What one fix says about the radius. */
    enum class Reading { Inside, Outside, Neutral }
}
