package com.ralbedor.guard.n1.ui

import android.app.Application
import android.net.Uri
import com.ralbedor.guard.n1.threads.ThreadRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The document is staged off the main thread. The outcome is null when it was
// accepted, or the reason it was blocked.
internal suspend fun ThreadsViewModel.sendDocumentAndFlush(
    app: Application, uri: Uri, ref: ThreadRef, duty: ThreadDuty, acct: String,
) {
    // Reading the document happens on the IO dispatcher; control returns to the caller's context
    // before blocked is set or flushMedia runs.
    val outcome = withContext(Dispatchers.IO) {
        sendDocumentOutcome(app, uri, ref, duty, account = acct)
    }
    // A blocked document is reported through [blocked] and never flushed.
    if (outcome != null) blocked.value = outcome else flushMedia(acct)
}
