/*
 * Serializable per-checkpoint event; omitted fields decode as null, except outOfRange, which
 * defaults to false.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PatrolRunEventDto(
    val checkpointId: String,
    val outcome: String? = null,
    val outOfRange: Boolean = false,
    val distanceM: Double? = null,
    val locationStatus: String? = null,
)
