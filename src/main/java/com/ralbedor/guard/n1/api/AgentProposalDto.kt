/*
 * Serializable proposal record; when decoding, a missing preview becomes an empty AgentPreviewDto
 * and missing patchFields an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AgentProposalDto(
    val id: String,
    val kind: String,
    val status: String,
    val preview: AgentPreviewDto = AgentPreviewDto(),
    val patchFields: List<JsonElement> = emptyList(),
)
