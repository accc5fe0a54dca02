package com.ralbedor.guard.n1.ui

/**
 * Returns the porter outbox's Result unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushPorter(
    accountId: String
): Result<kotlin.Unit> = porterOutbox.flush(api, accountId)
