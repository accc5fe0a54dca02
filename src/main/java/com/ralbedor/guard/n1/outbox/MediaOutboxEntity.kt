/*
 * Room row for the media_outbox table, one per captured file keyed by clientMediaId, holding its
 * hash, size, state, attempt count and optional upload fields.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows built with the defaults start with state "saved" and zero attempts, and mediaId, uploadUrl,
 * its expiry, lastError and linkPath set to null.
 */
@Entity(tableName = "media_outbox")
data class MediaOutboxEntity(
    @PrimaryKey val clientMediaId: String,
    val accountId: String,
    val incidentClientEventId: String?,
    val isSos: Boolean = false,
    val localFilePath: String,
    val capturedAtEpochMs: Long,
    val sha256: String,
    val sizeBytes: Long,
    val mimeType: String = "image/jpeg",
    val state: String = "saved",
    val attempts: Int = 0,
    val mediaId: String? = null,
    val uploadUrl: String? = null,
    val uploadUrlExpiresAtEpochMs: Long? = null,
    val lastError: String? = null,
    val createdAtEpochMs: Long,
    val siteId: String,
    val linkPath: String? = null,
)
