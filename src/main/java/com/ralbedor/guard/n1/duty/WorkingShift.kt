package com.ralbedor.guard.n1.duty

/**
 * The shift the guard is working: confirmed by the server ([Open]) or with the clock-in still
 * unconfirmed ([Pending]).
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
