/*
 * Serializable value holding a document's type and number, both required non-null strings.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PassDocument(
    val docType: String,
    val docNumber: String,
)
