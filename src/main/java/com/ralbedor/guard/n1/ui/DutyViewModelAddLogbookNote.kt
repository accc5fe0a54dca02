/*
 * Gives DutyViewModel a fire-and-forget logbook append: the caller returns at once while addNote
 * runs in a viewModelScope coroutine.
 */
package com.ralbedor.guard.n1.ui

import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.logbook.LogbookNoteKind
import com.ralbedor.guard.n1.logbook.LogbookRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Add a note to a row's logbook history. The append runs on the IO dispatcher.
 */
internal fun DutyViewModel.addLogbookNote(
    row: LogbookRow,
    kind: LogbookNoteKind,
    body: String,
    clientEventId: String,
) {
    viewModelScope.launch {
        // All four arguments pass through unchanged, and no outcome reaches the caller.
        withContext(Dispatchers.IO) { logbookDesk.addNote(row, kind, body, clientEventId) }
    }
}
