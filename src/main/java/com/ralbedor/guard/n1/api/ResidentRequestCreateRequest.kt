/*
 * Kotlinx-serializable create payload in which all five fields are required strings, so capturedAt
 * is not parsed here.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ResidentRequestCreateRequest(
    val clientEventId: String,
    val unitId: String,
    val displayName: String,
    val email: String,
    val capturedAt: String,
)
