package com.ralbedor.guard.n1.ui

/**
 * Returns the logbook outbox's FlushResult unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushLogbook(
    accountId: String
): com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult = logbookOutbox.flush(api, accountId)
