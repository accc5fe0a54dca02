package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.threads.ThreadRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves the captured photo off the main thread, then flushes the media outbox
// only if the save succeeded.
internal suspend fun ThreadsViewModel.sendPhotoAndFlush(
    acct: String, ref: ThreadRef, photo: CapturedPhoto, duty: ThreadDuty,
) {
    // The save runs on IO; flushMedia then runs on the caller's dispatcher.
    val saved = withContext(Dispatchers.IO) { savePhoto(acct, ref, photo, duty) }
    if (saved) flushMedia(acct)
}
