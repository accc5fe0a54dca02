/*
 * Holds one parcel record for a site unit as a serializable data class, covering receipt,
 * collection, courier details, the matched directory person and an optional nested notice, with
 * timestamps kept as plain strings.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * When decoding, a field with a default may be missing from the input and takes null, or false for
 * courierRefused; a missing field without a default, such as id, status or receivedAt, makes
 * decoding fail.
 */
@Serializable
data class ParcelDto(
    val id: String,
    val siteId: String,
    val unitId: String,
    val unitLabel: String? = null,
    val carrier: String,
    val tracking: String? = null,
    val photoMediaId: String? = null,
    val receivedBy: String,
    val receivedAt: String,
    val receivedReceivedAt: String,
    val status: String,
    val collectedBy: String? = null,
    val collectorName: String? = null,
    val collectedAt: String? = null,
    val collectedReceivedAt: String? = null,
    val courierName: String? = null,
    val courierRut: String? = null,
    val courierCompany: String? = null,
    val courierCompanyOther: String? = null,
    val courierRefused: Boolean = false,
    // Etiqueta del paquete vs. persona del directorio.
    val labelRecipientName: String? = null,
    val matchedPersonId: String? = null,
    val matchedPersonName: String? = null,
    val notice: ParcelNoticeDto? = null,
    val voidedAt: String? = null,
)
