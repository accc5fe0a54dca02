/*
 * Serializable reply carrying site units; a missing units field decodes as an empty list, and a
 * missing newUnit as null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class UnitsResponse(
    val units: List<SiteUnitDto> = emptyList(),
    val newUnit: String? = null,
)
