package com.ralbedor.guard.n1.session

import kotlinx.serialization.Serializable

/**
 * Serializable record of a stored credential.
 */
@Serializable
internal data class StoredCredential(
    val id: String,
    val type: String,
    val number: String,
    val issuer: String,
    val issuedOn: String,
    val expiresOn: String,
    val revoked: Boolean,
)
