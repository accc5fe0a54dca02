/*
 * Serializable media-registration reply, in which uploadUrl is null whenever the payload omits it.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class LogbookMediaRegisterResponse(
    val mediaId: String,
    val status: String,
    val uploadUrl: String? = null,
)
