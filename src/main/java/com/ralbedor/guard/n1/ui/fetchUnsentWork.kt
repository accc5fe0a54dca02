package com.ralbedor.guard.n1.ui

import android.app.Application
import com.ralbedor.guard.n1.outbox.OutboxLogic
import com.ralbedor.guard.n1.outbox.UnsentDutyWork

/** Reads the outbox's unsent work for [account]; any failure is swallowed to null. */
internal suspend fun fetchUnsentWork(
    model: DutyViewModel,
    account: String,
    waiting: String,
): UnsentDutyWork? =
    try {
        // Null makes refreshHeldUnsent keep the existing unsent value instead of overwriting it.
        OutboxLogic.unsent(model.getApplication<Application>(), account, waiting)
    } catch (_: Throwable) {
        null
    }
