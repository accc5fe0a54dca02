/*
 * Serializable segment; only t is required when decoding, and v and h default to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class AgentSegmentDto(
    val t: String,
    val v: String? = null,
    val h: String? = null,
)
