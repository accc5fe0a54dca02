package com.ralbedor.guard.n1.ui

/**
 * Returns the resident request outbox's Result unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushResidents(
    accountId: String
): Result<Unit> = residentRequestOutbox.flush(api, accountId)
