/*
 * Serializable per-emoji reaction count, where mine defaults to false when absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadReactionDto(
    val emoji: String,
    val count: Int,
    val mine: Boolean = false,
)
