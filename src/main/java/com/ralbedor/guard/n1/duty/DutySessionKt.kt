package com.ralbedor.guard.n1.duty

/**
 * The shift the guard is working or clocking into, if any.
 */
fun DutySession.workingShift(): WorkingShift? = when (this) {
    is DutySession.Active -> WorkingShift.Open(this)
    is DutySession.ClockInUnconfirmed -> WorkingShift.Pending(this)
    else -> null
}
