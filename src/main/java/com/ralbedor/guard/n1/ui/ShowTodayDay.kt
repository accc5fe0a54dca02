/*
 * Asks the logbook to show the day keyed by the string "today".
 */
package com.ralbedor.guard.n1.ui

suspend fun showTodayDay(logbook: LogbookActions) {
    logbook.showDay("today")
}
