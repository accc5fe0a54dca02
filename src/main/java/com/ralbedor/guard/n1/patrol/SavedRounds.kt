package com.ralbedor.guard.n1.patrol

/**
 * The rounds of a site as saved on the phone, with the time they were fetched.
 */
data class SavedRounds(
    val siteId: String,
    val routes: List<PatrolRoute>,
    val savedAtEpochMs: Long,
)
