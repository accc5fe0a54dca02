package com.ralbedor.guard.n1.ui

/**
 * Hydrate always runs, even with no owned duty; only the refresh is skipped.
 */
internal suspend fun refreshLogbookInner(model: DutyViewModel) {
    // Hydrate from the persisted logbook snapshot before the network refresh.
    model.logbookDesk.hydrate()
    // Only an owned duty refreshes the logbook.
    model.ownedDuty() ?: return
    model.logbookDesk.refresh()
}
