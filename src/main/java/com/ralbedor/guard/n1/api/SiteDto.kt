package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * A site from the site list. Only id is required; a site without a name or without a complete
 * centre and radius decodes with nulls and gets no geofence.
 */
@Serializable
data class SiteDto(
    val id: String,
    val name: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val radiusM: Double? = null,
)
