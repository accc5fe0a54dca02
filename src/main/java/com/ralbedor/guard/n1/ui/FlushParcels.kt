package com.ralbedor.guard.n1.ui

/**
 * Returns the parcel outbox's FlushResult unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushParcels(
    accountId: String
): com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult = parcelOutbox.flush(api, accountId)
