package com.ralbedor.guard.n1.ui

/**
 * Returns the points flush result unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushPoints(
    accountId: String
): com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult = outbox.flushPoints(api, accountId)
