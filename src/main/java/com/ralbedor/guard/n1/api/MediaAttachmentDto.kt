/*
 * Serializable media entry with an ID and a status string; an absent `thumbnailUrl` decodes as
 * null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
public data class MediaAttachmentDto(
    val mediaId: String,
    val status: String,
    val thumbnailUrl: String? = null,
)
