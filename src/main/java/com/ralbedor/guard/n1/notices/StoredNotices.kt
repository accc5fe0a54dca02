package com.ralbedor.guard.n1.notices

import kotlinx.serialization.Serializable

/**
 * Envelope for stored notices. [fetchedAt] may be null; [notices]
 * defaults to an empty list.
 */
@Serializable
data class StoredNotices(
    val fetchedAt: String? = null,
    val notices: List<StoredNotice> = emptyList(),
)
