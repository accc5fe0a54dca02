/*
 * Serializable record with four required strings; relation, photoEtag and phone default to null,
 * so decoding accepts input without them.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdPersonDto(
    val id: String,
    val fullName: String,
    val docType: String,
    val docNumber: String,
    val relation: String? = null,
    val photoEtag: String? = null,
    val phone: String? = null
)
