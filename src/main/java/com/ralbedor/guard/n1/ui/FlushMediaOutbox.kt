package com.ralbedor.guard.n1.ui

import android.app.Application
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.GuardMediaTransport
import com.ralbedor.guard.n1.outbox.MediaOutboxRepository
import com.ralbedor.guard.n1.outbox.flush

/** Flush the queued media of [account] through the API. */
private suspend fun DutyViewModel.flushMediaOutbox(account: String) =
    getApplication<Application>().let { application ->
        MediaOutboxRepository(GuardDatabase.get(application).mediaOutboxDao())
            .flush(account, GuardMediaTransport(api, application), System.currentTimeMillis())
    }
