/*
 * Stores one resident request row as plain values: the ids, requester details, capture time,
 * server id, decision, sync state, attempt count and last error.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "resident_request_outbox")
data class ResidentRequestEntity(
    @PrimaryKey val clientEventId: String,
    val accountId: String,
    val siteId: String,
    val unitId: String,
    val unitLabel: String?,
    val displayName: String,
    val email: String,
    val capturedAt: String,
    val createdAtEpochMs: Long,
    val serverRequestId: String?,
    val decision: String,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
) {
    /**
     * Copies fields one-to-one by name, so a field added here also needs adding to
     * ResidentRequestItem and to this call.
     */
    fun toItem(): ResidentRequestItem = ResidentRequestItem(
        clientEventId = clientEventId,
        accountId = accountId,
        siteId = siteId,
        unitId = unitId,
        unitLabel = unitLabel,
        displayName = displayName,
        email = email,
        capturedAt = capturedAt,
        createdAtEpochMs = createdAtEpochMs,
        serverRequestId = serverRequestId,
        decision = decision,
        syncState = syncState,
        attempts = attempts,
        lastError = lastError,
    )
}
