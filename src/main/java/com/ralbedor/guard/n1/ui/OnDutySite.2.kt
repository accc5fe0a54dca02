package com.ralbedor.guard.n1.ui

/** Updates the repository for a changed on-duty site, then refreshes the inbox when a site is set. */
suspend fun ThreadsViewModel.onDutySite(siteId: String?, acct: String, previous: String?) {
    // Setting a site posts a receipt; clearing a previous one clears unit threads. Failures are
    // ignored.
    when {
        siteId != null -> runCatching {
            repo.postReadReceipt(acct, siteId)
        }
        previous != null -> runCatching {
            repo.clearUnitThreads(acct)
        }
    }
    if (siteId == null) return
    refreshInbox()
}
