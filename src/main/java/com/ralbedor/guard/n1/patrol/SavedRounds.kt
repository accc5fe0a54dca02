package com.ralbedor.guard.n1.patrol

/**
 * routes holds untyped elements in a mutable ArrayList.
 */
data class SavedRounds(
    val siteId: String,
    val routes: ArrayList<Any>,
    val savedAtEpochMs: Long,
)
