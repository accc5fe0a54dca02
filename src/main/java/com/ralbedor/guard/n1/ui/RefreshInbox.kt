package com.ralbedor.guard.n1.ui

/** Re-read the inbox so the list reflects the server. */
internal suspend fun ThreadsViewModel.refreshInbox(acct: String): Result<Boolean> =
    runCatching { repo.refreshInbox(api, acct) }
