/*
 * Makes one retry pass over pending uploads for an account. It first flushes the media outbox
 * through a repository built on the app database, then runs the repository's photo flush.
 */
package com.ralbedor.guard.n1.ui

import android.app.Application

import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.GuardMediaTransport
import com.ralbedor.guard.n1.outbox.MediaOutboxRepository
import com.ralbedor.guard.n1.outbox.flush

/** One attempt to upload retained work. Returns whether anything may remain. */
internal suspend fun ThreadsViewModel.flushMediaRetry(acct: String): Boolean {
    val media = api
    val application = getApplication<Application>()
    val mediaResult = MediaOutboxRepository(GuardDatabase.get(application).mediaOutboxDao())
        .flush(acct, GuardMediaTransport(media, application), System.currentTimeMillis())
    // The photo flush runs even when the media flush reported errors.
    val text = repo.flushPhotos(media, acct)
    // Gives true when either pass may have left work. For example, no media errors and 2 retryable
    // photo failures gives true, while non-retryable failures alone give false.
    return mediaResult.errors.isNotEmpty() || text.retryableFailures > 0
}
