/*
 * Serializable metadata for one captured file; every field is required, and the capture time
 * travels as a plain string.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class MediaRegisterRequest(
    val siteId: String,
    val clientMediaId: String,
    val contentType: String,
    val sizeBytes: Long,
    val sha256: String,
    val capturedAt: String,
)
