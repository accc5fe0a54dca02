package com.ralbedor.guard.n1.threads

/**
 * A thread's unread count, keyed by thread.
 */
data class ThreadUnread(val threadKey: String, val unread: Int)
