/*
 * One fetched day of handed receipts: its date, fetch time and rows.
 */
package com.ralbedor.guard.n1.parcel

data class ParcelHandedDay(
    val day: String,
    val fetchedAt: String,
    val rows: List<ParcelHandedRow>,
)
