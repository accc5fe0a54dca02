package com.ralbedor.guard.n1.day

import java.time.LocalDate

/** The day being composed for: today, yesterday or a given date. */
sealed interface DayChoice {
    /**
     * Today and Yesterday are fixed; On carries a specific date.
     */
    data object Today : DayChoice
    data object Yesterday : DayChoice
    data class On(val day: LocalDate) : DayChoice
}
