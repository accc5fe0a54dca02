package com.ralbedor.guard.n1.porter

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

object VisitDeadline {
    /** How close to the deadline a visit counts as [StayClock.Soon]. */
    val SOON: Duration = Duration.ofMinutes(30)

    fun clock(dueAt: Instant, now: Instant): StayClock {
        // Reaching the deadline exactly already counts as overdue.
        if (!now.isBefore(dueAt)) return StayClock.Overdue
        // With a deadline of 10:00, 09:30 is Soon and 09:29 is OnTime.
        if (Duration.between(now, dueAt) <= SOON) return StayClock.Soon
        return StayClock.OnTime
    }

    /** Parses an offset date-time, or returns null when absent or malformed. */
    internal fun parse(value: String?): Instant? =
        value?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    /** Formats a number of minutes as hours and minutes. */
    fun span(minutes: Long): String {
        // For example, 125 gives "2 h 5 min", 120 gives "2 h" and 45 gives "45 min".
        val hours = minutes / 60
        val rest = minutes % 60
        if (hours == 0L) return "$rest min"
        if (rest == 0L) return "$hours h"
        return "$hours h $rest min"
    }
}
