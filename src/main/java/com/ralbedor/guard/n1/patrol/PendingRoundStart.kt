/*
 * Holds one round start's ids, capture time and optional run id, as saved and loaded by
 * PendingRoundStarts.
 */
package com.ralbedor.guard.n1.patrol

import com.ralbedor.guard.n1.time.CapturedTime

data class PendingRoundStart(
    val localPatrolId: String,
    val accountId: String,
    val siteId: String,
    val routeId: String,
    val dutySessionId: String,
    val startedAt: CapturedTime,
    val runId: String?,
)
