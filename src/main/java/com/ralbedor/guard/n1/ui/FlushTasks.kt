package com.ralbedor.guard.n1.ui

/**
 * Returns the task outbox's Result unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushTasks(
    accountId: String
): Result<Unit> = taskOutbox.flush(api, accountId)
