/*
 * Hands the row and its new text to the logbook desk's editEntry, adding no checks or state of its
 * own.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.logbook.LogbookRow

class DutyViewModelEditLogbookEntryJob(
    private val model: DutyViewModel,
    private val row: LogbookRow,
    private val text: String,
) {
    suspend fun invoke() {
        model.logbookDesk.editEntry(row, text)
    }
}
