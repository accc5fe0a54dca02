package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.day.DayChoice

/**
 * Always asks the logbook for today and suspends until showDay returns.
 */
suspend fun showTodayDay(logbook: LogbookActions) {
    logbook.showDay(DayChoice.Today)
}
