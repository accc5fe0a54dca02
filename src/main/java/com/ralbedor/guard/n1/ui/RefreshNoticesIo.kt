package com.ralbedor.guard.n1.ui

/** Refreshes the building notices. */
internal suspend fun DutyViewModel.refreshNoticesIo() {
    // Runs on the caller's dispatcher; refreshNoticesOnIo wraps it in Dispatchers.IO.
    buildingNotices.refresh()
}
