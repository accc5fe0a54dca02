/*
 * Holds one captured parcel awaiting sync, with a local id, a server id that may be null, a
 * receive stage and an optional collect stage, plus unit, courier and recipient details and flags.
 */
package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.PorterSyncStage

data class ParcelPendingRow(
    val key: String,
    val parcelLocalId: String,
    val serverParcelId: String?,
    val unitLabel: String?,
    val carrier: String,
    val tracking: String?,
    val capturedAt: String,
    val receiveStage: PorterSyncStage,
    val collectStage: PorterSyncStage?,
    val collectNote: String?,
    val unitId: String?,
    val residentRead: Boolean,
    val courierLine: String?,
    val courierRefused: Boolean,
    val recipientLine: String?,
    val recipientUnmatched: Boolean,
)
