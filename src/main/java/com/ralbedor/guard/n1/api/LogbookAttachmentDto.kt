/*
 * Serializable logbook attachment reference in which only mediaId is required, while contentType
 * and status default to empty strings.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class LogbookAttachmentDto(
    val mediaId: String,
    val contentType: String = "",
    val status: String = "",
)
