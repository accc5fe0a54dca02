package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadRef

/**
 * Hides a thread through the repository for the given account.
 */
suspend fun ThreadsViewModel.hideThread(ref: ThreadRef, localId: String?, acct: String) =
    repo.hide(api, acct, ref, localId)
