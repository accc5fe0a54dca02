package com.ralbedor.guard.n1.ui

/**
 * Returns the incident outbox's FlushResult unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushInc(
    accountId: String
): com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult = incidentOutbox.flush(api, accountId)
