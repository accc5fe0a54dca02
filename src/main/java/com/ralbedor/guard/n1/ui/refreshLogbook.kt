package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Refreshes this guard's logbook: the local hydrate and the refresh run on
 *  Dispatchers.IO, never on the caller's thread. */
internal suspend fun refreshLogbook(model: DutyViewModel) {
    // Returns only after hydrate and refresh have finished or been skipped.
    withContext(Dispatchers.IO) { refreshLogbookInner(model) }
}
