/*
 * Holds a user's id, role, display name, site ids and optional face data for
 * kotlinx.serialization; every field has a default, so absent keys still decode.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthMeResponse(
    val userId: String? = null,
    val role: String = "",
    val displayName: String = "",
    val siteIds: List<String> = emptyList(),
    val facePolicy: FaceClockInPolicyWire? = null,
    val face: FaceStateWire? = null,
)
