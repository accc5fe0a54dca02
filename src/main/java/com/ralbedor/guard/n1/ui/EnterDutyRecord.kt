package com.ralbedor.guard.n1.ui

/**
 * Everything a [EnterDutyReply.Unconfirmed] needs in order to go around
 * again with the same client event id.
 */
internal data class EnterDutyRecord(
    val accountId: String,
    val clientEventId: String,
    val siteId: String,
    val shiftId: String,
    val lat: Double,
    val lng: Double,
    val overrideReason: String?,
    val overrideRequestId: String?,
    /** Epoch millis at which this record was saved, or null when unknown. */
    val savedAtEpochMs: Long?,
)
