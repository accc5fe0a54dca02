package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * One timestamped event logged during a shift. Lat/lng are optional.
 */
@Serializable
data class DarEventDto(
    val at: String,
    val type: String,
    val summary: String,
    val lat: Double? = null,
    val lng: Double? = null,
)
