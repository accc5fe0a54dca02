package com.ralbedor.guard.n1.outbox

/**
 * Selection and ordering rules for the logbook event outbox.
 */
object LogbookEventOutboxLogic {
    /**
     * @param pending queued logbook event items
     * @param accountId account the caller is acting for; items from a different
     *   account (or any item when the account is blank) are ignored
     * @return the items that are not held for a shift and are neither CONFIRMED
     *   nor ATTENTION, sorted by capturedAt ascending
     */
    @JvmStatic
    fun flushable(pending: List<LogbookEventItem>, accountId: String): List<LogbookEventItem> =
        pending
            .filter {
                (accountId.isNotBlank() && it.accountId == accountId) &&
                        it.heldForShiftId == null &&
                        it.syncState != "CONFIRMED" &&
                        it.syncState != "ATTENTION"
            }
            .sortedBy { it.capturedAt }
}
