/*
 * Person record with identity document data, persisted through kotlinx.serialization.
 */
package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * Null defaults let stored data that lacks the optional fields still decode.
 */
@Serializable
data class StoredPerson(
    val id: String,
    val fullName: String,
    val docType: String,
    val docNumber: String,
    val relation: String? = null,
    val photoEtag: String? = null,
    val phone: String? = null,
)
