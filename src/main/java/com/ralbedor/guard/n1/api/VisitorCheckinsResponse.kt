/*
 * Wraps a list of check-ins; a missing checkins field decodes as an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class VisitorCheckinsResponse(
    val checkins: List<VisitorCheckinDto> = emptyList(),
)
