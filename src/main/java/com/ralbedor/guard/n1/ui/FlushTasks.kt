package com.ralbedor.guard.n1.ui

/**
 * Returns the task outbox's FlushResult unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushTasks(
    accountId: String
): com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult = taskOutbox.flush(api, accountId)
