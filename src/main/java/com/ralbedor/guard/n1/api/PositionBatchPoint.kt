package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * One recorded location fix in a batch of positions.
 * [recordedAt] is the capture time of the fix as a string.
 */
@Serializable
data class PositionBatchPoint(
    val seq: Long,
    val lat: Double,
    val lng: Double,
    val recordedAt: String,
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
    val provider: String? = null,
    val mocked: Boolean = false,
)
