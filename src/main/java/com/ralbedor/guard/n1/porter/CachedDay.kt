/*
 * Serializable snapshot of one day's visits, stamped with the time it was fetched.
 */
package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

@Serializable
data class CachedDay(
    val day: String,
    val fetchedAt: String,
    val visits: List<CachedDayVisit>,
)
