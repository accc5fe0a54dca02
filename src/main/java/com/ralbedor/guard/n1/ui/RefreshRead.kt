package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadRef

/** Re-read this one room from the server; any failure counts as `false`. */
internal suspend fun ThreadsViewModel.refreshRead(acct: String, ref: ThreadRef): Boolean =
    runCatching { repo.refresh(api, acct, ref) }.getOrDefault(false)
