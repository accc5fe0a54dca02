/*
 * Serializable body with one required status string; decoding fails if it is absent.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class MediaCompleteResponse(
    val status: String,
)
