package com.ralbedor.guard.n1.day

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * The pure rules of past-day picking, kept out of composables so they can be
 * tested without Compose.
 */
object DayPick {
    /**
     * Two-digit day then month, so day 3 of month 5 formats as "03/05".
     */
    val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM")

    /** A day may be picked if it lies before [today] and at most 31 days back. */
    fun allows(day: LocalDate, today: LocalDate): Boolean =
        day < today && day >= today.minusDays(31)

    /**
     * The short date label for a past day, such as "Mié 18/05": the Spanish
     * day-of-week abbreviation followed by day and month.
     */
    fun label(day: LocalDate): String {
        // getValue throws on a missing key; WEEKDAY covers all seven days.
        val weekday = WEEKDAY.getValue(day.dayOfWeek)
        return "$weekday ${day.format(DAY)}"
    }

    val WEEKDAY: Map<DayOfWeek, String> = mapOf(
        DayOfWeek.MONDAY to "Lun",
        DayOfWeek.TUESDAY to "Mar",
        DayOfWeek.WEDNESDAY to "Mié",
        DayOfWeek.THURSDAY to "Jue",
        DayOfWeek.FRIDAY to "Vie",
        DayOfWeek.SATURDAY to "Sáb",
        DayOfWeek.SUNDAY to "Dom",
    )
}
