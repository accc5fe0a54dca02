package com.ralbedor.guard.n1.api

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Elements need a contextual serializer registered for Any; a missing list decodes empty.
 */
@Serializable
data class CurrentNoticesResponse(
    val notices: List<@Contextual Any> = emptyList(),
)
