/*
 * Holds one visitor check-in decoded by kotlinx.serialization; id, siteId, status and createdAt
 * must be present, while the other fields default to null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class VisitorCheckinDto(
    val id: String,
    val siteId: String,
    val accessPointId: String? = null,
    val visitorName: String? = null,
    val unitLabelText: String? = null,
    val docType: String? = null,
    val docNumber: String? = null,
    val status: String,
    val createdAt: String,
)
