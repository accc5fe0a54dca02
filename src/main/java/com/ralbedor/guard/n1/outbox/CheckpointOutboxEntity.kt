/*
 * Maps one row of `checkpoint_outbox` to twenty columns named after its properties. toItem copies
 * a row into the public CheckpointOutboxItem. Only heldForShiftId has a default, so every other
 * value must be supplied when an entity is built.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * clientEventId is the primary key. Together with the DAO's INSERT OR IGNORE, this means a second
 * entity with the same id never replaces the stored one.
 */
@Entity(tableName = "checkpoint_outbox")
data class CheckpointOutboxEntity(
    @PrimaryKey val clientEventId: String,
    val runId: String?,
    val localPatrolId: String,
    val checkpointId: String,
    val qrPayload: String?,
    val nfcUid: String?,
    val lat: Double?,
    val lng: Double?,
    val answersJson: String?,
    val createdAtEpochMs: Long,
    val kind: String,
    val accountId: String,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
    val action: String,
    val reason: String?,
    val accuracyM: Double?,
    val fixRecordedAtEpochMs: Long?,
    val heldForShiftId: String? = null,
) {
    /**
     * Copies every field unchanged by name, so none of CheckpointOutboxItem's defaults take
     * effect. A stored PENDING state or attempt count passes through as it is.
     */
    fun toItem(): CheckpointOutboxItem =
        CheckpointOutboxItem(
            clientEventId = clientEventId,
            runId = runId,
            localPatrolId = localPatrolId,
            checkpointId = checkpointId,
            qrPayload = qrPayload,
            nfcUid = nfcUid,
            lat = lat,
            lng = lng,
            answersJson = answersJson,
            createdAtEpochMs = createdAtEpochMs,
            kind = kind,
            accountId = accountId,
            syncState = syncState,
            attempts = attempts,
            lastError = lastError,
            action = action,
            reason = reason,
            accuracyM = accuracyM,
            fixRecordedAtEpochMs = fixRecordedAtEpochMs,
            heldForShiftId = heldForShiftId,
        )
}
