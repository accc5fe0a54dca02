/*
 * Serializable invitation for a named visitor to one site unit; the validity window stays as
 * unparsed strings, and omitted document, plate, source or status keys decode to defaults.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class SiteVisitInvitationDto(
    val id: String,
    val siteId: String,
    val unitId: String,
    val unitLabel: String,
    val visitorName: String,
    val docType: String? = null,
    val docNumber: String? = null,
    val plate: String? = null,
    val source: String = "resident",
    val validFrom: String,
    val validUntil: String,
    val status: String = "active",
)
