package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadRef

/** Resolves the label of a unit thread opened from a push, or null when that fails. */
suspend fun ThreadsViewModel.openFromPushLabel(acct: String, ref: ThreadRef.Unit): String? =
    runCatching { repo.label(acct, ref) }.getOrNull()
