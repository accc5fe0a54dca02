/*
 * Serializable reference view; the defaults let any field be absent when decoding.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class AgentRefViewDto(
    val kind: String = "",
    val id: String = "",
    val label: String? = null,
)
