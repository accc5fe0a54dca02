package com.ralbedor.guard.n1.duty

/**
 * The shift the guard works on: [Open] once the server confirmed the clock-in, [Pending] while the
 * clock-in still waits for it. Both know their site.
 */
sealed class WorkingShift {
    abstract val siteId: String

    data class Open(val duty: DutySession.Active) : WorkingShift() {
        override val siteId: String get() = duty.siteId
    }

    data class Pending(val clockIn: DutySession.ClockInUnconfirmed) : WorkingShift() {
        override val siteId: String get() = clockIn.siteId
    }
}
