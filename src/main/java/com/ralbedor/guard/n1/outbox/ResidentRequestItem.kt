/*
 * Mirrors the entity's fields as an immutable value; flushable filters these items and sorts them
 * by capturedAt.
 */
package com.ralbedor.guard.n1.outbox

data class ResidentRequestItem(
    val clientEventId: String,
    val accountId: String,
    val siteId: String,
    val unitId: String,
    val unitLabel: String?,
    val displayName: String,
    val email: String,
    val capturedAt: String,
    val createdAtEpochMs: Long,
    val serverRequestId: String?,
    val decision: String,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
)
