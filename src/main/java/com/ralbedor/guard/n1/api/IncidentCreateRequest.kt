/*
 * Carries the data for creating an incident; only siteId and title are required, and every other
 * field defaults to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * When decoding with kotlinx.serialization, absent keys take their null defaults, so decoding
 * fails only if siteId or title is missing.
 */
@Serializable
data class IncidentCreateRequest(
    val clientEventId: String? = null,
    val siteId: String,
    val title: String,
    val notes: String? = null,
    val dutySessionId: String? = null,
    val kind: String? = null,
    val severity: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val nfcOrQrPayload: String? = null,
    val nfcUid: String? = null,
    val qrPayload: String? = null,
    val photoUrl: String? = null,
    val photoBase64: String? = null,
    val photoAttached: Boolean? = null,
    val typeKey: String? = null,
    val mediaIds: List<String>? = null,
    val capturedAt: String? = null,
)
