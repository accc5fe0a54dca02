/*
 * Serializable record of one entry at a site, holding the person, unit, vehicle and authorization
 * details along with entry, exit, closing and voiding timestamps.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decoding needs only id, siteId, personType, docType and enteredAt. Any other key may be missing
 * and then takes its default, so a payload without visitKind reads as "visit" and one without
 * attachments gets an empty list. Timestamps stay as unparsed strings, and attachments stay raw
 * JsonElement values.
 */
@Serializable
data class PorterEntryDto(
    val id: String,
    val siteId: String,
    val unitId: String? = null,
    val unitLabel: String? = null,
    val personType: String,
    val docType: String,
    val docNumber: String? = null,
    val name: String? = null,
    val guardId: String? = null,
    val enteredAt: String,
    val enteredReceivedAt: String? = null,
    val exitedAt: String? = null,
    val exitedReceivedAt: String? = null,
    val closedAt: String? = null,
    val closedReason: String? = null,
    val expectedExitAt: String? = null,
    val outcome: String? = null,
    val rejectReason: String? = null,
    val vehicle: PorterVehicleDto? = null,
    val voidedAt: String? = null,
    val accessPointId: String? = null,
    val accessPointName: String? = null,
    val authorizedBy: String? = null,
    val authorizedUnitLabel: String? = null,
    val authorizedMethod: String? = null,
    val visitKind: String = "visit",
    val company: String? = null,
    val authorizedResidentId: String? = null,
    val authorizedResidentDocType: String? = null,
    val authorizedResidentDocNumber: String? = null,
    val attachments: List<JsonElement> = emptyList(),
    val parkingSpace: Int? = null,
)
