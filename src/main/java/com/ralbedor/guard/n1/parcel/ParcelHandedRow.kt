/*
 * One handed receipt: unit, collector, collection time, sync stage and voided flag.
 */
package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.PorterSyncStage

data class ParcelHandedRow(
    val key: String,
    val unitLabel: String?,
    val collectorName: String,
    val collectedAt: String,
    val stage: PorterSyncStage,
    val voided: Boolean,
)
