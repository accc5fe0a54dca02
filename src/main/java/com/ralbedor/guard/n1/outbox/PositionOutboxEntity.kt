/*
 * Defines the Room table of queued position points, one row per point, keyed by session and
 * sequence number.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.Index

/**
 * With the composite key (sessionId, seq), a REPLACE insert of an existing pair overwrites that
 * row instead of adding another.
 */
@Entity(
    tableName = "position_outbox",
    primaryKeys = ["sessionId", "seq"],
    indices = [Index(value = ["sessionId"]), Index(value = ["recordedAtEpochMs"])],
)
data class PositionOutboxEntity(
    val sessionId: String,
    val seq: Long,
    val lat: Double,
    val lng: Double,
    val accuracyM: Double?,
    val speedMps: Double?,
    val provider: String?,
    val recordedAtEpochMs: Long,
    val mocked: Boolean,
)
