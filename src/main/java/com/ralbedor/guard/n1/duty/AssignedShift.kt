package com.ralbedor.guard.n1.duty

import java.time.OffsetDateTime

/**
 * A shift assigned to the guard.
 *
 * A shift is never consumed by clocking into it; see [AssignedShiftRules].
 */
data class AssignedShift(
    val id: String,
    val siteId: String,
    val siteName: String,
    val postId: String?,
    val postName: String?,
    /** Turno start. */
    val startsAt: OffsetDateTime,
    /** Turno end. */
    val endsAt: OffsetDateTime,
    val status: String,
    /** Earliest moment the shift can be clocked into. */
    val clockInOpensAt: OffsetDateTime,
    val clockInClosesAt: OffsetDateTime,
    val cancelReason: String?,
)
