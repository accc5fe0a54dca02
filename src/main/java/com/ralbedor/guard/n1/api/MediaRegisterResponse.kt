/*
 * Serializable registration reply; the upload URL and its expiry default to null when the payload
 * omits them.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class MediaRegisterResponse(
    val mediaId: String,
    val status: String,
    val uploadUrl: String? = null,
    val uploadExpiresIn: Long? = null,
)
