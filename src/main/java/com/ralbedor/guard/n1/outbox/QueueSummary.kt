package com.ralbedor.guard.n1.outbox

/** Number of queued items and the timestamp of the oldest one, if any. */
data class QueueSummary(
    val count: Int,
    val oldestEpochMs: Long?,
)
