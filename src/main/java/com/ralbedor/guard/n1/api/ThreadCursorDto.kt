package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * Per-side cursor stamp. [deliveredSeq]/[readSeq] are the delivery and read
 * sequence cursors; [readAt]/[readByName] record when and by whom the thread
 * was read. Numbers default to zero and strings to null when absent.
 */
@Serializable
data class ThreadCursorDto(
    val deliveredSeq: Long = 0,
    val readSeq: Long = 0,
    val readAt: String? = null,
    val readByName: String? = null,
)
