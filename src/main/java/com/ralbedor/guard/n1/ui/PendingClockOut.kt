package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.time.CapturedTime

/**
 * A clock-out kept on disk until it can be sent, keyed by the account that requested it
 * (see [PendingClockOutStore]).
 */
data class PendingClockOut(
    val accountId: String,
    val siteId: String,
    val serverSessionId: String,
    /** Capture clock stamp (wall clock, boot count, elapsed realtime), or null if unreadable. */
    val actedAt: CapturedTime?,
)
