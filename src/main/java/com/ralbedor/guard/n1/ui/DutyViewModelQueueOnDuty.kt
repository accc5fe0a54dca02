package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Durably enqueue a resident-SOS call [write] (the outbox row) off the main thread — it runs on the
 * I/O dispatcher so the caller never blocks on the DB — and then nudge the sender.
 */
private suspend fun DutyViewModel.queueOnDuty(write: suspend () -> Unit) {
    // Dispatchers.IO hops the write to a worker thread, off Main.
    withContext(Dispatchers.IO) { write() }
    // Runs only after the write has returned, so the sender sees the new outbox row.
    sendQueued(false)
}
