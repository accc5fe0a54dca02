/*
 * Serializable response carrying known visitor rows; an absent visitors field decodes as an empty
 * list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class KnownVisitorsResponse(
    val visitors: List<KnownVisitorRowDto> = emptyList(),
)
