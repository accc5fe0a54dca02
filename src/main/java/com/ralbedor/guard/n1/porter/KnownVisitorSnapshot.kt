package com.ralbedor.guard.n1.porter

/** Lista de visitantes conocidos + su ETag. */
data class KnownVisitorSnapshot(val etag: String?, val entries: List<BookEntry>)
