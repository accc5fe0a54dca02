package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadRef

// Best-effort: any failure of the mark-read call is ignored.
internal suspend fun ThreadsViewModel.markThreadRead(acct: String, ref: ThreadRef, throughSeq: Long) {
    // The result is dropped, so callers can't tell whether marking succeeded.
    runCatching {
        repo.markRead(api, acct, ref, throughSeq)
    }
}
