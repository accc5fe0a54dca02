/*
 * Serializable reply pairing an ok flag with the session id, where clockOutAt may be absent and
 * then decodes as null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class ClockOutResponse(
    val ok: Boolean,
    val sessionId: String,
    val clockOutAt: String? = null,
)
