package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * Defaults let older stored rosters without etag, canEdit or format still decode.
 */
@Serializable
data class StoredRoster(
    val units: List<StoredUnit>,
    val etag: String? = null,
    val fetchedAt: String? = null,
    val canEdit: Boolean = false,
    // Versão do formato do slice persistido; ausente ⇒ legado 1.
    val format: Int = 1,
)
