package com.ralbedor.guard.n1.duty

import com.ralbedor.guard.n1.time.ChileTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** One row of the guard's shifts, with its labels already worked out. */
data class MyShiftRow(
    val id: String,
    val dayLabel: String,
    val hoursLabel: String,
    val placeLabel: String,
    val cancelled: Boolean,
    val cancelReason: String?,
    val finished: Boolean,
)

/** The rules of the guard's shift list: which shifts are upcoming and how their labels read. */
object MyShiftsRules {
    val WEEKDAYS = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")
    val MONTHS = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
    val HOURS: DateTimeFormatter = ChileTime.HH_MM

    /** The shifts that have not ended yet, earliest first. */
    fun upcoming(shifts: List<AssignedShift>, now: OffsetDateTime): List<AssignedShift> =
        shifts.filter { it.endsAt.isAfter(now) }.sortedBy { it.startsAt }
}
