/*
 * Serializable route record; checkpoints missing from the input decode as an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PatrolRouteDto(
    val id: String,
    val siteId: String,
    val name: String,
    val checkpoints: List<CheckpointDto> = emptyList(),
)
