/*
 * Selects and orders the queued resident requests that can be sent.
 */
package com.ralbedor.guard.n1.outbox

/** Resident-request sync helpers. */
object ResidentRequestOutboxLogic {
    /**
     * Pending request rows eligible to flush for [accountId]: everything neither confirmed
     * nor flagged for attention, oldest-first.
     */
    fun flushable(pending: List<ResidentRequestItem>, accountId: String): List<ResidentRequestItem> =
        pending
            .filter {
                // A blank accountId rejects every row and gives an empty list; capturedAt is
                // sorted as text, so the order is oldest-first only when all values share one
                // format.
                accountId.isNotBlank() &&
                    it.accountId == accountId &&
                    it.syncState != "CONFIRMED" &&
                    it.syncState != "ATTENTION"
            }
            .sortedBy { it.capturedAt }
}
