package com.ralbedor.guard.n1.ui

/**
 * Returns the points flush Result unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushPoints(
    accountId: String
): Result<kotlin.Unit> = outbox.flushPoints(api, accountId)
