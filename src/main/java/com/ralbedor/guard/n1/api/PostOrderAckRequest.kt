/*
 * Serializable acknowledgement body naming a session, a duty session and a capture time.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PostOrderAckRequest(
    val sessionId: String? = null,
    val dutySessionId: String? = null,
    val capturedAt: String? = null,
)
