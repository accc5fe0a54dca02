package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository

// Flushes the outbox for [acct]; any failure yields null.
internal suspend fun ThreadsViewModel.flushOutbox(
    acct: String,
): CheckpointOutboxRepository.FlushResult? {
    return try {
        repo.flush(api, acct)
    } catch (e: Throwable) {
        // Catching Throwable also turns cancellation into null.
        null
    }
}
