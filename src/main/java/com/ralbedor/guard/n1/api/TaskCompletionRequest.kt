/*
 * Kotlinx-serializable payload carrying a client event id and an optional photo URI defaulting to
 * null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class TaskCompletionRequest(
    val clientEventId: String,
    val photoUri: String? = null,
)
