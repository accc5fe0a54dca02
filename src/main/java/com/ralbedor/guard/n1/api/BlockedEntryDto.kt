/*
 * Serializable blocked entry; omitted name or expiresAt decode to null by default.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class BlockedEntryDto(
    val id: String,
    val kind: String,
    val value: String,
    val name: String? = null,
    val reason: String,
    val expiresAt: String? = null,
)
