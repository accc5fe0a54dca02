package com.ralbedor.guard.n1.ui

/**
 * Returns the logbook outbox's Result unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushLogbook(
    accountId: String
): Result<Unit> = logbookOutbox.flush(api, accountId)
