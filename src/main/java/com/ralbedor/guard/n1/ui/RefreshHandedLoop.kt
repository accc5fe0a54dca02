package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Refreshes handed assets on the IO dispatcher while a duty is owned. */
internal suspend fun DutyViewModel.refreshHandedLoop() = withContext(Dispatchers.IO) {
    // Without an owned duty, this returns without refreshing handed assets.
    if (ownedDuty() == null) return@withContext
    parcelDesk.refreshHanded()
}
