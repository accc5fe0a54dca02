package com.ralbedor.guard.n1.porter

/** Resultado de pedir los visitantes conocidos: lista nueva con su ETag, o sin cambios. */
sealed interface KnownVisitorsFetch {
    data class Fresh(val etag: String?, val entries: List<BookEntry>) : KnownVisitorsFetch
    /**
     * Carries neither list nor ETag; only Fresh supplies data to store.
     */
    data object NotModified : KnownVisitorsFetch
}
