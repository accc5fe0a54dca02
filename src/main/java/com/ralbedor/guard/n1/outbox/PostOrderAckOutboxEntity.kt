/*
 * Defines the Room row for a queued post-order acknowledgement, with clientEventId as primary key,
 * so the table holds at most one row per event id.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room maps each property to a column of that name.
 */
@Entity(tableName = "post_order_ack_outbox")
data class PostOrderAckOutboxEntity(
    @PrimaryKey
    val clientEventId: String,
    val orderId: String,
    val sessionId: String?,
    val createdAtEpochMs: Long,
    val accountId: String,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
    val confirmedAt: String?,
    val heldForShiftId: String?,
)
