package com.ralbedor.guard.n1.parcel

import kotlinx.serialization.Serializable

/**
 * Stored snapshot of one day's rows.
 */
@Serializable
data class StoredDay(
    val day: String,
    val fetchedAt: String,
    val rows: List<StoredRow>
)
