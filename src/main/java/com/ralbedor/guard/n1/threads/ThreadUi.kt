package com.ralbedor.guard.n1.threads

/**
 * The open conversation's view state. [newestPeerSeq] and [readUpTo] are the
 * newest peer sequence and the read checkpoint.
 */
data class ThreadUi(
    val ref: ThreadRef,
    val label: String,
    val messages: List<MessageUi> = emptyList(),
    val unread: Int = 0,
    val newestPeerSeq: Long = 0,
    val readUpTo: Long = 0,
    val peerTyping: Boolean = false,
)
