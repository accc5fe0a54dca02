/*
 * Serializable confirmation body carrying an optional JSON object patch, null when the field is
 * absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AgentConfirmDto(
    val patch: JsonObject? = null,
)
