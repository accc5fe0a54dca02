/*
 * Serializable position reading for a session: coordinates, a mocked flag and its recording time.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PositionSample(
    val id: String? = null,
    val sessionId: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val mocked: Boolean? = null,
    val recordedAt: String? = null,
)
