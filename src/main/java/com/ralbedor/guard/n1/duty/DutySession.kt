package com.ralbedor.guard.n1.duty

import com.ralbedor.guard.n1.time.CapturedTime

/**
 * The guard's duty state.
 */
sealed class DutySession {

    /** No shift in progress. */
    data object Idle : DutySession()

    /** A clock-in was made and the server has not confirmed it yet. */
    data class ClockInUnconfirmed(
        val clientEventId: String,
        val siteId: String,
        val shiftId: String,
    ) : DutySession()

    /** Clocked in and working. */
    data class Active(
        val shiftId: String,
        val siteId: String,
        val gpsOn: Boolean,
        val overrideReason: String? = null,
        val serverSessionId: String?,
    ) : DutySession()

    /** A clock-out was made and has not reached the server yet. */
    data class ClockOutPending(
        val siteId: String,
        val serverSessionId: String,
        /** When the guard acted. */
        val actedAt: CapturedTime?,
    ) : DutySession()
}
