package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/** One thread row. [guard]/[peer] are each side's own cursor on this thread. */
@Serializable
data class ThreadDto(
    val id: String,
    val kind: String,
    val subject: String,
    val siteId: String? = null,
    val lastSeq: Long = 0,
    val guard: ThreadCursorDto = ThreadCursorDto(),
    val peer: ThreadCursorDto = ThreadCursorDto(),
    val lastMessageAt: String? = null,
    /** The thread's revision counter; 0 when absent. */
    val rev: Long = 0,
    val label: String? = null,
)
