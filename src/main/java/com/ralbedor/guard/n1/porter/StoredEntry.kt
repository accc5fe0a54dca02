package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * One Porter entry; [name] and [expiresAt] are optional.
 */
@Serializable
data class StoredEntry(
    val id: String,
    val kind: String,
    val value: String,
    val name: String? = null,
    val reason: String,
    val expiresAt: String? = null,
)
