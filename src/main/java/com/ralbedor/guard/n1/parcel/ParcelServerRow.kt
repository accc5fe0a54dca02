/*
 * Holds one parcel record as the server sends it. It carries who received the parcel and when, its
 * status, nullable collection details, courier drop-off data, the recipient label, an optional
 * notice and a void time.
 */
package com.ralbedor.guard.n1.parcel

/**
 * Every timestamp stays a string, so parsing and ordering are left to the code that reads these
 * rows.
 */
data class ParcelServerRow(
    val id: String,
    val siteId: String,
    val unitId: String,
    val unitLabel: String?,
    val carrier: String,
    val tracking: String?,
    val photoMediaId: String?,
    val receivedBy: String,
    val receivedAt: String,
    val receivedReceivedAt: String,
    val status: String,
    val collectedBy: String?,
    val collectorName: String?,
    val collectedAt: String?,
    val collectedReceivedAt: String?,
    // courier drop-off
    val courierName: String?,
    val courierRut: String?,
    val courierCompany: String?,
    val courierCompanyOther: String?,
    val courierRefused: Boolean,
    // recipient label
    val labelRecipientName: String?,
    val matchedPersonName: String?,
    val notice: ParcelNoticeDto?,
    val voidedAt: String?,
)
