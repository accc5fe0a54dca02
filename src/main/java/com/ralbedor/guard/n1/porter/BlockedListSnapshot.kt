package com.ralbedor.guard.n1.porter

/**
 * The last registry download. [etag] is kept for the conditional refresh;
 * [fetchedAt] records when it was fetched.
 */
data class BlockedListSnapshot(val entries: List<BlockedEntry>, val etag: String?, val fetchedAt: String?)
