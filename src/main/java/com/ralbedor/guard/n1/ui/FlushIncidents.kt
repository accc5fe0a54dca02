package com.ralbedor.guard.n1.ui

/**
 * Returns the incident outbox's Result unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushInc(
    accountId: String
): Result<Unit> = incidentOutbox.flush(api, accountId)
