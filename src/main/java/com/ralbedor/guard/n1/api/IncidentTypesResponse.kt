/*
 * Wraps a list of incident type records and decodes to an empty list when the types field is
 * absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class IncidentTypesResponse(
  val types: List<IncidentTypeDto> = emptyList(),
)
