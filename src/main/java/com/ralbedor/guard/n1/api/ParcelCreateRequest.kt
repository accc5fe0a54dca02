/*
 * Holds one parcel capture as a kotlinx-serializable data class, with required unit, carrier and
 * capture fields and optional courier and recipient details.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails if clientEventId, unitId, carrier or capturedAt is missing, because they have no
 * defaults; the other fields default to null and may be left out. capturedAt stays a plain string
 * and is not parsed here.
 */
@Serializable
data class ParcelCreateRequest(
    val clientEventId:        String,
    val unitId:               String,
    val carrier:              String,
    val tracking:             String? = null,
    val capturedAt:           String,
    val courierName:          String? = null,
    val courierRut:           String? = null,
    val courierCompany:       String? = null,
    val courierCompanyOther:  String? = null,
    val courierIdMethod:      String? = null,
    val courierRefused:       Boolean? = null,
    val labelRecipientName:   String? = null,
    val matchedPersonId:      String? = null,
)
