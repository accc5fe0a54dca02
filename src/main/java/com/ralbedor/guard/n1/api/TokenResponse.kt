/*
 * Decodes a token reply; accessToken and role are required, while other fields default to null,
 * empty text or an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val accessToken: String,
    val tokenType: String? = null,
    val expiresIn: Int? = null,
    val role: String,
    val userId: String? = null,
    val subjectId: String? = null,
    val displayName: String = "",
    val email: String? = null,
    val siteIds: List<String> = emptyList(),
)
