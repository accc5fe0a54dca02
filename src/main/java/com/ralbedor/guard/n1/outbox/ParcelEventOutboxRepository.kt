/*
 * Wraps ParcelEventDao for the parcel desk: enqueue turns Room's -1 insert result into false, and
 * the read methods map entities to ParcelEventItem. flush takes one snapshot of the account's
 * pending rows and lets ParcelEventOutboxLogic.flushable choose and order what goes out. It sends
 * each event as a collect or a create, and writes the outcome back onto the stored entity. A
 * successful receive binds its server parcel id to the other rows with the same parcelLocalId,
 * which is where a collect gets the id it is sent with.
 */
package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.ParcelCollectRequest
import com.ralbedor.guard.n1.api.ParcelCreateRequest

/** The parcel desk's outbox of receive and collect events. */
class ParcelEventOutboxRepository(val delegate: ParcelEventDao) {
    /** Queues [entity]; false when the same clientEventId was already queued. */
    suspend fun enqueue(entity: ParcelEventEntity): Boolean = delegate.insert(entity) != -1L

    suspend fun pending(accountId: String): List<ParcelEventItem> = delegate.pending(accountId).map { it.toItem() }

    suspend fun forSite(accountId: String, siteId: String): List<ParcelEventItem> = delegate.forSite(accountId, siteId).map { it.toItem() }

    /**
     * Sends the account's flushable events ([ParcelEventOutboxLogic.flushable]). A sent receive
     * hands its server parcel id to the collects of the same parcel. A sent event stays as
     * CONFIRMED. A transient failure stays LOCAL and counts as retryable; a 401 stays LOCAL and
     * ends the pass; any other refusal moves the event to ATTENTION.
     */
    suspend fun flush(client: GuardApiClient, accountId: String): CheckpointOutboxRepository.FlushResult {
        var attempted = 0
        var succeeded = 0
        var retryable = 0
        val errors = mutableListOf<String>()
        // Keyed by clientEventId so that each result can be written back onto the full stored
        // entity; the items passed to flushable are built from this same snapshot.
        val rows = delegate.pending(accountId).associateBy { it.clientEventId }
        for (item in ParcelEventOutboxLogic.flushable(rows.values.map { it.toItem() }, accountId)) {
            attempted++
            val result = if (item.isCollect()) {
                // If a collect's snapshot has no serverParcelId, checkNotNull throws
                // IllegalStateException and ends the pass, with the earlier updates already
                // written.
                client.collectParcel(
                    checkNotNull(item.serverParcelId),
                    ParcelCollectRequest(item.clientEventId, item.collectorName.orEmpty(), item.capturedAt, item.collectorRut, item.collectorNote),
                )
            } else {
                client.createParcel(
                    item.siteId,
                    ParcelCreateRequest(
                        clientEventId = item.clientEventId,
                        unitId = item.unitId,
                        carrier = item.carrier,
                        tracking = item.tracking,
                        capturedAt = item.capturedAt,
                        courierName = item.courierName,
                        courierRut = item.courierRut,
                        courierCompany = item.courierCompany,
                        courierCompanyOther = item.courierCompanyOther,
                        courierIdMethod = item.courierIdMethod,
                        courierRefused = item.courierRefused,
                        labelRecipientName = item.labelRecipientName,
                        matchedPersonId = item.matchedPersonId,
                    ),
                )
            }
            val row = rows.getValue(item.clientEventId)
            when (result) {
                is ApiResult.Ok -> {
                    val serverParcelId = result.value.id
                    delegate.update(row.copy(serverParcelId = serverParcelId, syncState = "CONFIRMED", lastError = null))
                    // Runs after the receive's own update has set its serverParcelId, so the IS
                    // NULL filter skips that row. Collects later in this same pass still carry the
                    // snapshot's null id and see the bound id only on the next flush.
                    if (item.isReceive()) delegate.bindServerParcelId(serverParcelId, item.parcelLocalId, accountId)
                    succeeded++
                }
                is ApiResult.Err -> {
                    val status = result.status
                    val error = "$status ${result.message}"
                    errors += "${item.clientEventId}: $error"
                    val transient = isTransient(status)
                    if (transient) retryable++
                    val state = if (transient || status == 401) "LOCAL" else "ATTENTION"
                    // Example: a status that isTransient accepts stays LOCAL and counts as
                    // retryable, a 401 stays LOCAL whatever isTransient says, and any other
                    // rejected status becomes ATTENTION. In every case attempts grows by one and
                    // lastError holds the status and message, such as "409 <message>".
                    delegate.update(row.copy(syncState = state, attempts = row.attempts + 1, lastError = error))
                    if (status == 401) break
                }
            }
        }
        // Events after a 401 are never reached or counted, so attempted equals succeeded plus
        // errors.size.
        return CheckpointOutboxRepository.FlushResult(attempted, succeeded, retryable, errors)
    }
}
