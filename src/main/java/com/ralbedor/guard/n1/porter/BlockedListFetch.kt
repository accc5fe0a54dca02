package com.ralbedor.guard.n1.porter

/** The result of a registry download. */
sealed interface BlockedListFetch {
    /** The stored ETag is still current. */
    data object NotModified : BlockedListFetch

    /** A fresh entries body and the ETag it carries. */
    data class Fresh(val entries: ArrayList<BlockedEntry>, val etag: String?) : BlockedListFetch
}
