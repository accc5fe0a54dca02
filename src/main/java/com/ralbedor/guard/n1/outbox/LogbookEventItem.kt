/*
 * Holds one queued logbook event together with its sync bookkeeping.
 * LogbookEventOutboxLogic.flushable filters these items by accountId, heldForShiftId and
 * syncState, and orders them by capturedAt.
 */
package com.ralbedor.guard.n1.outbox

data class LogbookEventItem(
    val clientEventId: String,
    val accountId: String,
    val siteId: String,
    val dutySessionId: String?,
    val entryType: String,
    val title: String,
    val body: String,
    val capturedAt: String,
    val createdAtEpochMs: Long,
    val photos: List<LogbookQueuedPhoto>,
    val serverEntryId: String?,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
    val heldForShiftId: String?,
)
