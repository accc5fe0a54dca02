/*
 * Room row in the porter_outbox table holding one porter event that is waiting to sync, with its
 * visit, person, authorization and stay details. PorterEventOutboxLogic.flushable drops rows whose
 * syncState is CONFIRMED or ATTENTION, and holds back check_out and extend rows until
 * serverVisitId is set.
 */
package com.ralbedor.guard.n1.outbox

/**
 * Porter outbox entry, keyed by its own client event id ([clientEventId]).
 */
@androidx.room.Entity(tableName = "porter_outbox")
data class PorterEventItem(
    @androidx.room.PrimaryKey val clientEventId: String,
    /** The site account this entry belongs to. */
    val accountId: String,
    val siteId: String,
    val kind: String,              // "check_in" | "check_out" | "extend"
    val visitLocalId: String,
    val serverVisitId: String? = null,
    val personType: String,
    val docType: String,
    val docNumber: String,
    val name: String,
    val unitId: String?,
    val unitLabel: String?,
    val blockedEntryId: String? = null,
    val blockedNote: String? = null,
    val capturedAt: String,
    val createdAtEpochMs: Long,
    val syncState: String = "LOCAL",
    val attempts: Int = 0,
    val lastError: String? = null,
    val plate: String? = null,
    val outcome: String = "admitted", // "admitted" | "rejected"
    val rejectReason: String? = null,
    val invitationId: String? = null,
    val accessPointId: String? = null,
    val visitKind: String = "visit",
    val company: String? = null,
    val authorizedBy: String? = null,
    val authorizedUnitId: String? = null,
    val authorizedResidentId: String? = null,
    val authorizedMethod: String? = null,
    val destinationArea: String? = null,
    val note: String? = null,
    val stayMinutes: Int? = null,
    /** Todo el día. */
    val stayAllDay: Boolean = false,
    val parkingSpace: Int? = null,
) {
    /**
     * Compares against the exact lowercase literal, so any other casing or spelling is not a
     * check-in.
     */
    val isCheckIn get() = kind == "check_in"
    val isExtend get() = kind == "extend"
    /**
     * Any outcome other than "rejected", including the default "admitted", reads as false.
     */
    val isRejected get() = outcome == "rejected"
}
