/*
 * Serializable credential record: id, number, issuer and both dates are required when decoding,
 * while the other fields fall back to their defaults.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class GuardCredentialDto(
    val id: String,
    val credentialType: String = "Credencial",
    val type: String? = null,
    val number: String,
    val issuer: String,
    val issuedOn: String,
    val expiresOn: String,
    val revoked: Boolean = false,
    val status: String? = null,
)
