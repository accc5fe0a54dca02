package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/** A single message in a thread. */
@Serializable
data class ThreadMessageDto(
    val id: String,
    val threadId: String? = null,
    val seq: Long,
    val from: String,
    val authorName: String? = null,
    val kind: String,
    val body: String = "",
    val quick: String? = null,
    val mediaId: String? = null,
    val capturedAt: String,
    val createdAt: String,
    val clientMessageId: String? = null,
    val replyTo: ThreadReplyDto? = null,
    val deleted: Boolean = false,
    val rev: Long = 0,
    val reactions: List<ThreadReactionDto> = emptyList(),
    val durationMs: Long? = null,
    val waveform: String? = null,
    val editedAt: String? = null,
    val location: ThreadLocationDto? = null,
    val forwarded: Boolean = false,
)
