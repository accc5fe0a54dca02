package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** DTO of an agent turn view. */
@Serializable
data class AgentTurnViewDto(
    val turnId: String,
    val status: String,
    val segments: List<AgentSegmentDto> = emptyList(),
    val refs: Map<String, JsonElement> = emptyMap(),
    val proposals: List<AgentProposalDto> = emptyList(),
    val error: String? = null,
)
