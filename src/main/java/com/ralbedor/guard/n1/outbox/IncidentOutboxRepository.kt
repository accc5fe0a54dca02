package com.ralbedor.guard.n1.outbox

import android.content.Context
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.IncidentCreateRequest
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The incident outbox: incidents and SOS activations waiting to reach the server. [media] holds
 * their queued photos and [sosDetails] the details written while an SOS was still queued.
 */
class IncidentOutboxRepository(
    val dao: IncidentOutboxDao,
    val media: MediaOutboxDao? = null,
    val sosDetails: SosDetailsOutboxDao? = null,
) {
    /** Queues [entity]; false when the same clientEventId was already queued. */
    suspend fun enqueue(entity: IncidentOutboxEntity): Boolean = dao.insert(entity) != -1L

    /** Whether the incident is still queued for [accountId]. */
    suspend fun contains(clientEventId: String, accountId: String): Boolean =
        dao.countByClientEventId(clientEventId, accountId) > 0

    suspend fun pending(accountId: String): List<IncidentOutboxItem> = dao.pending(accountId).map { it.toItem() }

    fun observe(accountId: String): Flow<List<IncidentOutboxItem>> = dao.observe(accountId).map { rows -> rows.map { it.toItem() } }

    /** Every queued incident of every account, oldest first; callers pick their account. */
    fun observePending(): Flow<List<IncidentOutboxItem>> = dao.observeAll().map { rows -> rows.map { it.toItem() } }

    /**
     * Sends the account's queued incidents (SOS activations to `/v1/sos`), oldest first; rows held
     * for a shift and rows in ATTENTION wait. A sent incident leaves the queue, its photos are
     * pointed at it for the media outbox to attach, and an SOS hands its server id to its details.
     * A transient failure stays PENDING and counts as retryable; a 401 stays PENDING and ends the
     * pass; any other refusal moves the incident to ATTENTION.
     */
    /** Client ids of [accountId]'s reports the server refused, set aside as ATTENTION. */
    fun observeAbandonedIds(accountId: String): Flow<Set<String>> = dao.observe(accountId).map { rows ->
        rows.filter { it.syncState == "ATTENTION" }.map { it.clientEventId }.toSet()
    }

    suspend fun flush(client: GuardApiClient, accountId: String): CheckpointOutboxRepository.FlushResult {
        var attempted = 0
        var succeeded = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        for (item in pending(accountId).filter { it.heldForShiftId == null && it.syncState != "ATTENTION" }) {
            attempted++
            val request = IncidentCreateRequest(
                clientEventId = item.clientEventId,
                siteId = item.siteId,
                title = item.title,
                notes = item.notes,
                dutySessionId = item.dutySessionId,
                kind = item.kind,
                severity = item.severity,
                lat = item.lat,
                lng = item.lng,
                nfcOrQrPayload = item.nfcOrQrPayload,
                photoUrl = item.photoUrl,
                photoBase64 = item.photoBase64,
                photoAttached = item.photoAttached,
                typeKey = item.typeKey,
                capturedAt = Instant.ofEpochMilli(item.capturedTimeEpochMs ?: item.createdAtEpochMs).toString(),
            )
            val sos = item.endpointKind == "sos"
            when (val result = if (sos) client.createSos(request) else client.createIncident(request)) {
                is ApiResult.Ok -> {
                    val serverId = result.value.id
                    dao.delete(item.clientEventId, accountId)
                    media?.setLinkPath("/v1/incidents/$serverId/media", accountId, item.clientEventId)
                    if (sos) {
                        SosDeliveries.deliveries[item.clientEventId] = serverId
                        sosDetails?.bindServerId(serverId, item.clientEventId, accountId)
                    }
                    succeeded++
                }
                is ApiResult.Err -> {
                    val status = result.status
                    val error = "$status ${result.message}"
                    errors += "${item.clientEventId}: $error"
                    when {
                        status == -1 || status == 408 || status == 429 || status in 500..599 -> {
                            dao.recordFailure("PENDING", error, item.clientEventId)
                            retryable++
                        }
                        status == 401 -> {
                            dao.recordFailure("PENDING", error, item.clientEventId)
                            break
                        }
                        else -> dao.recordFailure("ATTENTION", error, item.clientEventId)
                    }
                }
            }
        }
        return CheckpointOutboxRepository.FlushResult(attempted, succeeded, retryable, errors)
    }

    companion object {
        fun create(context: Context): IncidentOutboxRepository = GuardDatabase.get(context).let { db ->
            IncidentOutboxRepository(db.incidentOutboxDao(), db.mediaOutboxDao(), db.sosDetailsOutboxDao())
        }
    }
}
