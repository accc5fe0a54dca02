/*
 * Serializable unit record holding an id, a label and an active flag.
 */
package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * Decoding data without an active field yields true.
 */
@Serializable
data class CachedUnit(
    val id: String,
    val label: String,
    val active: Boolean = true,
)
