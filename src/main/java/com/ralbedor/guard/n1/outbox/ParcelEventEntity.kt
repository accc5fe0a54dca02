/*
 * Room entity for one row of parcel_event_outbox, keyed by clientEventId, so a second row with the
 * same id conflicts on insert. Nullable properties map to columns that the DAO reads with isNull
 * checks, and toItem copies every property into a ParcelEventItem.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The locally-persisted outbox row. */
@Entity(tableName = "parcel_event_outbox")
data class ParcelEventEntity(
    @PrimaryKey val clientEventId: String,
    val accountId: String,
    val siteId: String,
    val kind: String,
    val parcelLocalId: String,
    val serverParcelId: String?,
    val unitId: String,
    val unitLabel: String?,
    val carrier: String,
    val tracking: String?,
    val collectorName: String?,
    val collectorRut: String?,
    val collectorNote: String?,
    val courierName: String?,
    val courierRut: String?,
    val courierCompany: String?,
    val courierCompanyOther: String?,
    val courierIdMethod: String?,
    val courierRefused: Boolean,
    val labelRecipientName: String?,
    val matchedPersonId: String?,
    val capturedAt: String,
    val createdAtEpochMs: Long,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
) {
    /**
     * Passes all 26 properties by position in declaration order. Any change to this class or to
     * ParcelEventItem's parameters must keep both orders aligned, or values can land in the wrong
     * parameter where types match.
     */
    fun toItem() = ParcelEventItem(
        clientEventId, accountId, siteId, kind, parcelLocalId, serverParcelId, unitId, unitLabel,
        carrier, tracking, collectorName, collectorRut, collectorNote, courierName, courierRut,
        courierCompany, courierCompanyOther, courierIdMethod, courierRefused, labelRecipientName,
        matchedPersonId, capturedAt, createdAtEpochMs, syncState, attempts, lastError,
    )
}
