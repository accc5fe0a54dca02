/*
 * Serializable record of one authorized visit, with its unit, visitor and validity window.
 */
package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * Missing optional fields decode as null, and fromDesk as false.
 */
@Serializable
data class CachedAuthorizedVisit(
    val id: String,
    val unitId: String,
    val unitLabel: String,
    val visitorName: String,
    val docType: String? = null,
    val docNumber: String? = null,
    val plate: String? = null,
    val validFrom: String,
    val validUntil: String,
    val fromDesk: Boolean = false,
)
