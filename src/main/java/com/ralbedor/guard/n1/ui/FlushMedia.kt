/*
 * Gives DutyViewModel a media flush that returns the media outbox's FlushResult unchanged.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.GuardMediaTransport
import com.ralbedor.guard.n1.outbox.MediaOutboxRepository
import com.ralbedor.guard.n1.outbox.flush

// Drains the media outbox through a `GuardMediaTransport`.
internal suspend fun DutyViewModel.flushMedia(
    accountId: String
): MediaOutboxRepository.FlushResult {
    // Each call builds a new transport from the view model's api and application, and passes the
    // clock reading taken once at call time.
    return mediaOutbox.flush(
        accountId,
        GuardMediaTransport(api, getApplication()),
        System.currentTimeMillis()
    )
}
