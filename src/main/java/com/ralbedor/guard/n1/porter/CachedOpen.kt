package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/** The open-visits snapshot. */
@Serializable
data class CachedOpen(
    val fetchedAt: String,
    val visits: List<CachedDayVisit>,
)
