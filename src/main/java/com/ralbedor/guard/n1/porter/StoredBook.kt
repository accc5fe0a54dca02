package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/** Libro guardado de una cuenta y un sitio: sus [entries] y, opcional, el [etag]. */
@Serializable
data class StoredBook(
    val accountId: String,
    val siteId: String,
    val etag: String? = null,
    val entries: List<StoredBookEntry>,
)
