/*
 * Decoded unit-creation reply; unit and error each default to null when absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class UnitCreateResponse(
    val unit: SiteUnitDto? = null,
    val error: String? = null,
)
