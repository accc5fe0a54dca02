/*
 * Names a history request as a date range, a single day, or yesterday.
 */
package com.ralbedor.guard.n1.porter

import java.time.LocalDate

sealed interface HistorySpan {
    data class Range(val from: LocalDate, val to: LocalDate) : HistorySpan
    data class Day(val day: LocalDate) : HistorySpan
    data object Yesterday : HistorySpan
}
