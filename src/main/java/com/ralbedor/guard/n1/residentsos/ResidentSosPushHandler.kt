package com.ralbedor.guard.n1.residentsos

import android.content.Context
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.push.PushRoute
import com.ralbedor.guard.n1.session.GuardCredentialStore

/**
 * A resident SOS push (type `sos` with a dispatch and a site): for the signed-in guard on duty at
 * that site, the alert is stored from the push, a newly stored alert rings the alarm, and the
 * outbox is flushed so the phone's receipt reaches the server.
 */
class ResidentSosPushHandler(
    private val context: Context,
    private val repository: ResidentSosAlertRepository =
        ResidentSosAlertRepository(GuardDatabase.get(context).residentSosAlertDao()),
) {
    /** True when the push was taken as a resident SOS; false leaves it to the plain notification. */
    suspend fun handle(route: PushRoute, nowMs: Long): Boolean {
        if (route.type != "sos") return false
        val dispatchId = route.dispatchId ?: return false
        val siteId = route.siteId ?: return false
        val account = runCatching { GuardCredentialStore.get(context).profile.value?.accountId }.getOrNull().orEmpty()
        if (account.isBlank() || !ResidentSosDuty.onDutyAt(context, account, siteId)) return false
        // Null: the alert is already stored, and rang when it was.
        val alert = repository.storeFromPush(account, siteId, dispatchId, nowMs) ?: return true
        ResidentSosDuty.ring(context, alert)
        OutboxFlushWorker.enqueue(context, ApiEndpoints.base)
        return true
    }
}
