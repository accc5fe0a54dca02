/*
 * Serializable request record; a missing id or status decodes as an empty string, and a missing
 * kind or reviewNote decodes as null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class OwnOverrideRequestDto(
    val id: String = "",
    val status: String = "",
    val kind: String? = null,
    val reviewNote: String? = null,
)
