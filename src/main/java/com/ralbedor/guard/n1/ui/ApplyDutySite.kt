package com.ralbedor.guard.n1.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Guarda el sitio del turno y, si cambió y hay cuenta, lo aplica en segundo plano. */
internal fun applyDutySite(activity: MainActivity, newSite: String?) {
    val threads = activity.threads
    val old = threads.dutySite
    // The new site is stored even when there is no account or the site has not changed.
    threads.dutySite = newSite
    val account = threads.accountId()
    if (!account.isBlank()) {
        if (newSite != old) {
            threads.viewModelScope.launch(Dispatchers.IO) { onDutySiteOp(newSite, threads, account, old) }
            // Clearing the site also clears the open unit.
            if (newSite == null) threads.openUnit.value = null
        }
    }
}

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
