package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.residentsos.ResidentSosFlush

/**
 * Drains the guard's resident-SOS outbox for [account]; a failed flush yields null.
 */
suspend fun DutyViewModel.flushResidentSosFlush(account: String): ResidentSosFlush? =
    runCatching { residentSos.flush(api, account) }.getOrNull()
