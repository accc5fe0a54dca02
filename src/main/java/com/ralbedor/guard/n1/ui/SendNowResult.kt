package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import kotlin.coroutines.cancellation.CancellationException

// Flushes the outbox for [acct]; any failure yields null.
internal suspend fun ThreadsViewModel.flushOutbox(
    acct: String,
): CheckpointOutboxRepository.FlushResult? {
    return try {
        repo.flush(api, acct)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Cancellation is rethrown above; other failures become null.
        null
    }
}
