/*
 * Serializable wrapper around a free-form JSON object; absent fields decode as empty.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AgentPreviewDto(
    val fields: JsonObject = JsonObject(emptyMap()),
)
