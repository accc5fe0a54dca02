package com.ralbedor.guard.n1.outbox

/**
 * ParcelEventOutboxLogic, the parcel event outbox's pure policy: which queued events are still
 * owed to the server. CONFIRMED and ATTENTION events are never retried.
 *
 * flushable ordering: for the active account, collects whose parcel is already resolved
 * (serverParcelId not null/blank) come first, followed by the receive events. Collects without
 * a serverParcelId are not eligible.
 */
object ParcelEventOutboxLogic {

    fun flushable(pending: List<ParcelEventItem>, accountId: String): List<ParcelEventItem> {
        // Never drain a queued event unless its accountId equals the currently-selected account.
        // A blank accountId flushes nothing.
        val account = pending.filter { accountId.isNotBlank() && it.accountId == accountId }
            .filter { it.syncState != "CONFIRMED" && it.syncState != "ATTENTION" } // CONFIRMED/ATTENTION are not re-sent
        val receives = account.filter { it.isReceive() }
        // A collect without serverParcelId is skipped but stays queued, and becomes eligible once
        // the id is set.
        val collects = account.filter { it.isCollect() }
            .filter { !it.serverParcelId.isNullOrBlank() } // resolved-only collects
        // Filter keeps input order, so [receive A, collect B] gives [B, A].
        return collects + receives
    }
}
