/*
 * Holds one saved duty's account, session, site, API base and restartUntilEpochMs value.
 */
package com.ralbedor.guard.n1.location

data class OpenDuty(
    val accountId: String,
    val sessionId: String,
    val siteId: String,
    val apiBase: String,
    val restartUntilEpochMs: Long,
)
