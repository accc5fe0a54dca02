package com.ralbedor.guard.n1.ui

/**
 * Returns the resident request outbox's FlushResult unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushResidents(
    accountId: String
): com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult = residentRequestOutbox.flush(api, accountId)
