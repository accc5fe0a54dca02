/*
 * Serializable payload with a required session id, where capturedAt and ageMs are optional and
 * default to null when omitted.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ClockOutRequest(
    val sessionId: String,
    val capturedAt: String? = null,
    val ageMs: Long? = null,
)
