/*
 * Defines one stored thread message as a Room row in table thread_messages, grouped by accountId
 * and threadKey. Each row carries delivery status (state, attempts, lastError) alongside body,
 * reply, location, duration and waveform fields.
 */
package com.ralbedor.guard.n1.threads

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are keyed by localId alone, so serverId and seq may stay null. Reactions defaults to an
 * empty string rather than null.
 */
@Entity(tableName = "thread_messages")
data class ThreadMessageRow(
    @PrimaryKey val localId: String,
    val accountId: String,
    val threadKey: String,
    val serverId: String? = null,
    val seq: Long? = null,
    val fromSide: String,
    val authorName: String? = null,
    val kind: String,
    val body: String,
    val quick: String?,
    val mediaId: String? = null,
    val mediaClientId: String? = null,
    val dutySessionId: String? = null,
    val capturedAt: String,
    val capturedAtEpochMs: Long,
    val createdAt: String? = null,
    val state: String,
    val attempts: Int = 0,
    val lastError: String? = null,
    val replyToSeq: Long? = null,
    val replyFrom: String? = null,
    val replyPreview: String? = null,
    val deleted: Boolean = false,
    val reactions: String = "",
    val editedAt: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracyM: Double? = null,
    val forwarded: Boolean = false,
    val durationMs: Long? = null,
    val waveform: String? = null,
)
