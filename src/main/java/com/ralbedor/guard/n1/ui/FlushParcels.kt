package com.ralbedor.guard.n1.ui

/**
 * Returns the parcel outbox's Result unchanged, with no retry or logging.
 */
internal suspend fun DutyViewModel.flushParcels(
    accountId: String
): Result<Unit> = parcelOutbox.flush(api, accountId)
