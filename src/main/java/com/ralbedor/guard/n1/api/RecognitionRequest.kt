/*
 * Serializable request body that pairs a site id with an image string.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class RecognitionRequest(
    val siteId: String,
    val image: String
)
