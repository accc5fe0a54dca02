package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.GuardMediaTransport
import io.sentry.JsonObjectSerializer

// Drains the media outbox through a `GuardMediaTransport`.
internal suspend fun DutyViewModel.flushMedia(
    accountId: String
): Result<Unit> {
    val dao = GuardDatabase.get(application).mediaOutboxDao()
    // The clock is read once here, so the whole flush sees one current time.
    return JsonObjectSerializer(dao).flush(
        accountId,
        GuardMediaTransport(api, application),
        System.currentTimeMillis()
    )
}
