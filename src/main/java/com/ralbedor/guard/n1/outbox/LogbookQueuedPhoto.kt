package com.ralbedor.guard.n1.outbox

import kotlinx.serialization.Serializable

// One logbook photo waiting to upload. Its bytes sit on disk at `path`;
// once the server's `mediaId` is known the photo is copied without `path`.
@Serializable
data class LogbookQueuedPhoto(
    val path: String?,
    val sha256: String?,
    val sizeBytes: Long?,
    val clientMediaId: String,
    val mediaId: String? = null,
)
