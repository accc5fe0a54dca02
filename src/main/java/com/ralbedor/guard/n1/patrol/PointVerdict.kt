package com.ralbedor.guard.n1.patrol

/** The server's verdict on one checkpoint of the round, from the patrol run's events. */
enum class PointVerdict {
    /** Marked within the point's range. */
    InRange,

    /** Marked outside the point's range. */
    OutOfRange,

    /** Marked without a location fix. */
    NoFix,

    /** Skipped. */
    Skipped,
}
