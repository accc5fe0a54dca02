package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.LogbookNoteEntity

/**
 * Stores a logbook note in the local outbox, ignoring a note that is already there.
 */
internal class LogbookDeskCollector(private val model: DutyViewModel) {
    /**
     * A repeated draft is dropped, so a retry never stores a note twice.
     */
    suspend operator fun invoke(draft: LogbookNoteEntity) {
        model.logbookNotes.insertIgnore(draft)
    }
}
