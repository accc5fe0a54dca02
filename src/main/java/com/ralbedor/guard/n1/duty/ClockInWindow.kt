package com.ralbedor.guard.n1.duty

import java.time.Duration
import java.time.OffsetDateTime

/**
 * Whether [AssignedShift] may be clocked into *now*.
 */
sealed class ClockInWindow {
    /** Too early: the clock-in window has not opened yet. */
    data class Before(val opensAt: OffsetDateTime) : ClockInWindow()

    /** The shift has already ended. */
    data class After(val endsAt: OffsetDateTime) : ClockInWindow()

    /**
     * Open. [minutesLate] is 0 until [Companion.LATE_GRACE_MINUTES] past the shift start,
     * and at least that from then on.
     */
    data class Open(val minutesLate: Int) : ClockInWindow()

    companion object {
        /** Minutes past the shift start from which a clock-in counts as late. */
        const val LATE_GRACE_MINUTES: Long = 10

        /** Classifies [now] against [shift]'s clock-in opening and its hours. */
        fun of(shift: AssignedShift, now: OffsetDateTime): ClockInWindow {
            // Both bounds are inclusive: at exactly clockInOpensAt or endsAt the window is Open.
            if (now.isBefore(shift.clockInOpensAt)) return Before(shift.clockInOpensAt)
            if (now.isAfter(shift.endsAt)) return After(shift.endsAt)
            // With a 08:00 start, 08:09 gives 0 and 08:10 gives 10, so lateness jumps from 0 to
            // 10. Later times count whole minutes, e.g. 08:25:40 gives 25.
            val minutesLate = if (now.isBefore(shift.startsAt.plusMinutes(LATE_GRACE_MINUTES))) 0
                else Duration.between(shift.startsAt, now).toMinutes().toInt()
                    .let { if (it < LATE_GRACE_MINUTES.toInt()) LATE_GRACE_MINUTES.toInt() else it }
            return Open(minutesLate = minutesLate)
        }
    }
}
