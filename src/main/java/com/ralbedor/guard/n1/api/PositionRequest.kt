/*
 * Serializable payload for one location fix in a session, with required coordinates and optional
 * fix metadata.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Every field after lng defaults to null, so decoding accepts input that leaves any of them out.
 */
@Serializable
data class PositionRequest(
    val sessionId: String,
    val lat: Double,
    val lng: Double,
    val recordedAt: String? = null,
    val ageMs: Long? = null,
    val mocked: Boolean? = null,
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
    val provider: String? = null,
    val bearingDeg: Double? = null,
    val altitudeM: Double? = null,
)
