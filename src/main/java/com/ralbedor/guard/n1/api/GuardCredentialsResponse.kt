/*
 * Wraps a credential list and a single credential, defaulting to empty and null when absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class GuardCredentialsResponse(
    val credentials: List<GuardCredentialDto> = emptyList(),
    val credential: GuardCredentialDto? = null,
)
