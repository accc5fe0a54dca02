package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * The site's current building notices; a missing list decodes empty.
 */
@Serializable
data class CurrentNoticesResponse(
    val notices: List<BuildingNoticeDto> = emptyList(),
)
