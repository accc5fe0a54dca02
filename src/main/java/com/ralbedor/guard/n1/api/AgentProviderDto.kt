/*
 * Serializable provider record with a required name; model defaults to an empty string.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class AgentProviderDto(
    val name: String,
    val model: String = "",
)
