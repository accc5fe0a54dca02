/*
 * Serializable response that lists attached media; an absent `media` field decodes as an empty
 * list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
public data class MediaAttachResponse(
    val media: List<MediaAttachmentDto> = emptyList(),
)
