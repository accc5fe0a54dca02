/*
 * Holds the Room row for the porter_event_outbox table, where each captured porter event is stored
 * alongside its sync bookkeeping: syncState, attempts, lastError and createdAtEpochMs. The toItem
 * method turns a loaded row into a PorterEventItem by copying each column into the parameter of
 * the same name. No field is transformed along the way.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because clientEventId is the primary key, the table holds at most one row per client event id.
 * The nullable properties become nullable columns, and Room stores the Boolean stayAllDay as an
 * integer column.
 */
@Entity(tableName = "porter_event_outbox")
data class PorterEventEntity(
    @PrimaryKey val clientEventId: String,
    val accountId: String,
    val siteId: String,
    val kind: String,
    val visitLocalId: String,
    val serverVisitId: String?,
    val personType: String,
    val docType: String,
    val docNumber: String,
    val name: String,
    val unitId: String?,
    val unitLabel: String?,
    val blockedEntryId: String?,
    val blockedNote: String?,
    val capturedAt: String,
    val createdAtEpochMs: Long,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
    val plate: String?,
    val outcome: String,
    val rejectReason: String?,
    val invitationId: String?,
    val accessPointId: String?,
    val visitKind: String,
    val company: String?,
    val authorizedBy: String?,
    val authorizedUnitId: String?,
    val authorizedResidentId: String?,
    val authorizedMethod: String?,
    val destinationArea: String?,
    val note: String?,
    val stayMinutes: Int?,
    val stayAllDay: Boolean,
    val parkingSpace: Int?,
) {
    /**
     * Uses named arguments, so the order of the parameters does not matter. A property added to
     * the entity reaches PorterEventItem only if it is also added to this call.
     */
    fun toItem() = PorterEventItem(
        clientEventId = clientEventId,
        accountId = accountId,
        siteId = siteId,
        kind = kind,
        visitLocalId = visitLocalId,
        serverVisitId = serverVisitId,
        personType = personType,
        docType = docType,
        docNumber = docNumber,
        name = name,
        unitId = unitId,
        unitLabel = unitLabel,
        blockedEntryId = blockedEntryId,
        blockedNote = blockedNote,
        capturedAt = capturedAt,
        createdAtEpochMs = createdAtEpochMs,
        syncState = syncState,
        attempts = attempts,
        lastError = lastError,
        plate = plate,
        outcome = outcome,
        rejectReason = rejectReason,
        invitationId = invitationId,
        accessPointId = accessPointId,
        visitKind = visitKind,
        company = company,
        authorizedBy = authorizedBy,
        authorizedUnitId = authorizedUnitId,
        authorizedResidentId = authorizedResidentId,
        authorizedMethod = authorizedMethod,
        destinationArea = destinationArea,
        note = note,
        stayMinutes = stayMinutes,
        stayAllDay = stayAllDay,
        parkingSpace = parkingSpace,
    )
}
