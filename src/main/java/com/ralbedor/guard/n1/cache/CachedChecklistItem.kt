/*
 * Serializable checklist entry holding an id, label and required flag.
 */
package com.ralbedor.guard.n1.cache

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedChecklistItem(
    val id: String,
    val label: String,
    val required: Boolean,
)
