package com.ralbedor.guard.n1.ui

/**
 * Returns the porter outbox's FlushResult unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushPorter(
    accountId: String
): com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult = porterOutbox.flush(api, accountId)
