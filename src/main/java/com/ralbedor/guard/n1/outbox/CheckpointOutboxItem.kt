/*
 * Public value form of an outbox entry. Its defaults describe a fresh entry: kind
 * checkpoint_complete, action mark, syncState PENDING, zero attempts and no error. Only the id,
 * runId, patrol, checkpoint, creation time and accountId must be given.
 */
package com.ralbedor.guard.n1.outbox

public data class CheckpointOutboxItem(
    val clientEventId: String,
    val runId: String?,
    val localPatrolId: String,
    val checkpointId: String,
    val qrPayload: String? = null,
    val nfcUid: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val answersJson: String? = null,
    val createdAtEpochMs: Long,
    val kind: String = "checkpoint_complete",
    val accountId: String,
    val syncState: String = "PENDING",
    val attempts: Int = 0,
    val lastError: String? = null,
    val action: String = "mark",
    val reason: String? = null,
    val accuracyM: Double? = null,
    val fixRecordedAtEpochMs: Long? = null,
    val heldForShiftId: String? = null,
)
