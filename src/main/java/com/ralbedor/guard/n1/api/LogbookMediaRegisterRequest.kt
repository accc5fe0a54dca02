/*
 * Serializable request body registering a captured media file by site, client media id, content
 * type, size, SHA-256 value and capture time.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Serialization uses the primary constructor, so contentType is always encoded as its own field.
 */
@Serializable
data class LogbookMediaRegisterRequest(
    val siteId: String,
    val clientMediaId: String,
    val contentType: String,
    val sizeBytes: Long,
    val sha256: String,
    val capturedAt: String,
) {
    // Media registered from the app is always a JPEG capture
    constructor(
        sizeBytes: Long,
        siteId: String,
        clientMediaId: String,
        sha256: String,
        capturedAt: String,
    ) : this(siteId, clientMediaId, "image/jpeg", sizeBytes, sha256, capturedAt)
}
