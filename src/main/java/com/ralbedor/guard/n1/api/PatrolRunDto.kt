/*
 * Serializable run record keyed by runId; absent events decode as an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PatrolRunDto(
    val runId: String,
    val events: List<PatrolRunEventDto> = emptyList(),
)
