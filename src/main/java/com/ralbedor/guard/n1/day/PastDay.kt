package com.ralbedor.guard.n1.day

import java.time.LocalDate

/**
 * A past day offered for revision: the [day] itself, whether it is [yesterday],
 * and the load state of its [read].
 */
data class PastDay(
    val day: LocalDate,
    val yesterday: Boolean,
    val read: DayRead,
)
