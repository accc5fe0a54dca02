package com.ralbedor.guard.n1.threads

/** A thread as it appears on the list. */
data class ThreadSummaryUi(
    val ref: ThreadRef.Unit,
    val label: String,
    val unread: Int,
    val lastMessageAt: String?,
)
