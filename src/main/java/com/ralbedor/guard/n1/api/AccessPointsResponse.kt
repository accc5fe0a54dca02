/*
 * Wraps access point records for serialization; an absent list decodes as an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class AccessPointsResponse(val accessPoints: List<AccessPointDto> = emptyList())
