package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Request body for clocking in at a site. Everything after [clientEventId]
 * is optional and defaults to null.
 */
@Serializable
data class ClockInRequest(
    val siteId: String,
    val lat: Double,
    val lng: Double,
    val shiftId: String,
    val clientEventId: String,
    val overrideReason: String? = null,
    val overrideRequestId: String? = null,
    val integrityNonce: String? = null,
    val integrityToken: String? = null,
    val face: FaceProofWire? = null,
    val faceEnroll: FaceEnrollWire? = null,
    val faceUnavailable: String? = null,
)
