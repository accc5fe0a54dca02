package com.ralbedor.guard.n1.parcel

/**
 * One unit's pending parcels shown as a single card. Grouped by unitId when present,
 * unit label otherwise; the group's first pending row supplies the label and unit id.
 */
data class ParcelDeskGroup(
    val key: String,
    val unitLabel: String?,
    val unitId: String?,
    val parcels: List<ParcelPendingRow>,
)
