/*
 * Serializable agent record: only mode is required, and absent fields decode as null, false or an
 * empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class AgentMeDto(
    val mode: String,
    val surface: String? = null,
    val chat: Boolean = false,
    val quickActions: List<AgentQuickActionDto> = emptyList(),
    val provider: AgentProviderDto? = null,
)
