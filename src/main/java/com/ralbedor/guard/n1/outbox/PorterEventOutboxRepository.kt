package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.BlockedOverrideRequest
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.PorterCheckoutRequest
import com.ralbedor.guard.n1.api.PorterExtendRequest
import com.ralbedor.guard.n1.api.PorterVehicleDto
import com.ralbedor.guard.n1.api.PorterVisitCreateRequest
import com.ralbedor.guard.n1.evidence.PhotoStore

/**
 * The gatehouse outbox of entries, exits and stay extensions. [media] carries the photos taken at
 * the gate (queued under their visit's local id) and [photos] holds their files.
 */
class PorterEventOutboxRepository(
    val dao: PorterEventDao,
    val media: MediaOutboxRepository,
    val photos: PhotoStore,
) {
    /** Queues [entity]; false when the same clientEventId was already queued. */
    suspend fun enqueue(entity: PorterEventEntity): Boolean = dao.insert(entity) != -1L

    suspend fun pending(accountId: String): List<PorterEventItem> = dao.pending(accountId).map { it.toItem() }

    suspend fun forSite(accountId: String, siteId: String): List<PorterEventItem> = dao.forSite(accountId, siteId).map { it.toItem() }

    /**
     * Sends the account's flushable events ([PorterEventOutboxLogic.flushable]), each claimed as
     * SENDING first. An entry goes with the media ids of its visit's photos, and waits (counted as
     * retryable) while one of them is still to be registered by the media outbox. A sent entry
     * hands its server visit id to the exits and extensions of the same visit. A sent event stays
     * as CONFIRMED. A transient failure goes back to LOCAL and counts as retryable; a 401 goes back
     * to LOCAL and ends the pass; any other refusal moves the event to ATTENTION.
     */
    suspend fun flush(client: GuardApiClient, accountId: String): CheckpointOutboxRepository.FlushResult {
        var attempted = 0
        var succeeded = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        val rows = dao.pending(accountId).associateBy { it.clientEventId }
        for (item in PorterEventOutboxLogic.flushable(rows.values.map { it.toItem() }, accountId)) {
            var mediaIds: List<String>? = null
            if (item.isCheckIn) {
                val shots = media.forOwner(item.visitLocalId, accountId).filter { it.state != "attention" }
                if (shots.any { it.mediaId == null }) {
                    retryable++
                    continue
                }
                mediaIds = shots.mapNotNull { it.mediaId }.ifEmpty { null }
            }
            if (dao.claim(item.clientEventId, item.syncState) == 0) continue
            attempted++
            val visitId = item.serverVisitId
            val result = when {
                item.isCheckIn -> client.createVisit(
                    item.siteId,
                    PorterVisitCreateRequest(
                        clientEventId = item.clientEventId,
                        personType = item.personType,
                        docType = item.docType,
                        docNumber = item.docNumber,
                        name = item.name,
                        unitId = item.unitId,
                        blockedOverride = item.blockedEntryId?.let { BlockedOverrideRequest(it, item.blockedNote.orEmpty()) },
                        capturedAt = item.capturedAt,
                        outcome = item.outcome,
                        rejectReason = item.rejectReason,
                        vehicle = item.plate?.let { PorterVehicleDto(it) },
                        invitationId = item.invitationId,
                        accessPointId = item.accessPointId,
                        visitKind = item.visitKind,
                        company = item.company,
                        authorizedBy = item.authorizedBy,
                        authorizedUnitId = item.authorizedUnitId,
                        authorizedResidentId = item.authorizedResidentId,
                        authorizedMethod = item.authorizedMethod,
                        destinationArea = item.destinationArea,
                        note = item.note,
                        stayMinutes = item.stayMinutes,
                        stayAllDay = item.stayAllDay,
                        mediaIds = mediaIds,
                        parkingSpace = item.parkingSpace,
                    ),
                )
                item.isExtend -> client.extendVisit(checkNotNull(visitId), PorterExtendRequest(item.clientEventId, item.capturedAt, item.stayMinutes ?: 30))
                else -> client.checkoutVisit(checkNotNull(visitId), PorterCheckoutRequest(item.clientEventId, item.capturedAt))
            }
            val row = rows.getValue(item.clientEventId)
            when (result) {
                is ApiResult.Ok -> {
                    val serverVisitId = result.value.id
                    dao.update(row.copy(serverVisitId = serverVisitId, syncState = "CONFIRMED", lastError = null))
                    if (item.isCheckIn) dao.bindServerVisitId(serverVisitId, item.visitLocalId, accountId)
                    succeeded++
                }
                is ApiResult.Err -> {
                    val status = result.status
                    val error = "$status ${result.message}"
                    errors += "${item.clientEventId}: $error"
                    val transient = isTransient(status)
                    if (transient) retryable++
                    val state = if (transient || status == 401) "LOCAL" else "ATTENTION"
                    dao.update(row.copy(syncState = state, attempts = row.attempts + 1, lastError = error))
                    if (status == 401) break
                }
            }
        }
        return CheckpointOutboxRepository.FlushResult(attempted, succeeded, retryable, errors)
    }
}
