package com.ralbedor.guard.n1.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A reply in a thread. */
@Serializable
@SerialName("com.ralbedor.guard.n1.api.ThreadReplyDto")
data class ThreadReplyDto(
    val seq: Long,
    val from: String,
    val authorName: String? = null,
    val kind: String = "text",
    val preview: String? = null,
)
