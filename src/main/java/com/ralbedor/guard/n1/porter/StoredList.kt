package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * A list of Porter entries plus an optional ETag and fetch time.
 */
@Serializable
data class StoredList(
    val entries: List<StoredEntry>,
    val etag: String? = null,
    val fetchedAt: String? = null,
)
