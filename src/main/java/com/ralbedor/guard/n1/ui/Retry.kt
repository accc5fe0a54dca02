package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Retry a failed draft, then send. */
internal suspend fun ThreadsViewModel.retry(acct: String, localId: String) {
    // If repo.retry throws, the exception propagates and sendNow is skipped.
    withContext(Dispatchers.IO) { repo.retry(acct, localId) }
    // Sending starts only after the retry step has finished.
    sendNow(acct)
}
