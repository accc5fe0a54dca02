/*
 * Serializable wrapper around one request; a missing request field decodes to a default
 * OwnOverrideRequestDto.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class OwnOverrideRequestResponse(
    val request: OwnOverrideRequestDto = OwnOverrideRequestDto(),
)
