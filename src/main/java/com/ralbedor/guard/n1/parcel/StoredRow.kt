/*
 * One serializable row, held in the rows list of StoredDay.
 */
package com.ralbedor.guard.n1.parcel

import kotlinx.serialization.Serializable

/**
 * The default values let decoded input leave out unitLabel and voided.
 */
@Serializable
data class StoredRow(
    val key: String,
    val unitLabel: String? = null,
    val collectorName: String,
    val collectedAt: String,
    val voided: Boolean = false
)
