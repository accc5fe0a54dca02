package com.ralbedor.guard.n1.push

import com.ralbedor.guard.n1.residentsos.ResidentSosAlert

/**
 * A resident SOS push (type `sos` with a dispatch): stored as an alert for the signed-in guard on
 * duty, then the outbox is flushed so the phone's receipt reaches the server.
 */
internal class ResidentSosPush(
    private val accountId: () -> String,
    private val onDuty: () -> Boolean,
    private val store: suspend (accountId: String, siteId: String, dispatchId: String, nowMs: Long) -> ResidentSosAlert?,
    private val freshFix: suspend () -> Unit,
    private val flush: () -> Unit,
) {
    /** True when the push was taken as a resident SOS; false leaves it to the plain notification. */
    suspend fun handle(route: PushRoute, nowMs: Long): Boolean {
        if (route.type != "sos") return false
        val dispatchId = route.dispatchId ?: return false
        val siteId = route.siteId ?: return false
        val account = accountId()
        if (account.isBlank() || !onDuty()) return false
        // Null: the alert is already stored, and rang when it was.
        store(account, siteId, dispatchId, nowMs) ?: return true
        freshFix()
        flush()
        return true
    }
}
