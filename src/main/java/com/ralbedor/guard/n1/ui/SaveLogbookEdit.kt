package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.LogbookEditEntity

/** Saves a logbook entry edit to the outbox. */
internal suspend fun DutyViewModel.saveLogbookEdit(entity: LogbookEditEntity) {
    // Suspends until logbookEdits has stored the entity.
    logbookEdits.save(entity)
}
