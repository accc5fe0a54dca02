/*
 * Serializable quick-action record whose args may hold any JSON value, or null when absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AgentQuickActionDto(
    val id: String,
    val label: String,
    val args: JsonElement? = null,
)
