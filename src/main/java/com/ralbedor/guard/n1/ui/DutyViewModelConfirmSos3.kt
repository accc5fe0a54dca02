/*
 * Sends a confirmed SOS draft off the main thread and, when the call returns an error, tries to
 * store it as a hidden "sos" incident for later retry. Then, only if the same account is still
 * active, it records the delivery outcome on the latest SOS in the shared state and schedules the
 * outbox.
 */
package com.ralbedor.guard.n1.ui

import android.app.Application
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.incident.IncidentDraft
import com.ralbedor.guard.n1.outbox.OutboxLogic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class DutyViewModelConfirmSos3(
    private val model: DutyViewModel,
    private val draft: IncidentDraft,
    private val account: String,
) {
    suspend fun invoke() {
            val result =
                withContext(Dispatchers.IO) { model.confirmSosResult(draft) }
            // This short-circuits, so enqueueIncident runs only on an error result and a success
            // never writes a queued copy.
            val queued = result is ApiResult.Err &&
                model.enqueueIncident(draft, kind = "sos", accountId = account, visible = false)
            // Only report back while the same account is still on duty
            val sameAccount = model.accountId() == account
            if (sameAccount) {
                val status = (result as? ApiResult.Err)?.status
                // Any error that could not be stored becomes NotSaved. A stored error becomes
                // Queued for 401 or a retryable code, otherwise Refused, so a stored 404 ends as
                // Refused with errorStatus 404.
                val delivery =
                    when {
                        status == null -> SosDelivery.Received
                        !queued -> SosDelivery.NotSaved
                        status == 401 -> SosDelivery.Queued
                        // Offline, timeout, rate limit or server error: stays queued for retry
                        status == -1 || status == 408 || status == 429 || status in 500..599 -> SosDelivery.Queued
                        else -> SosDelivery.Refused
                    }
                val serverId = (result as? ApiResult.Ok)?.value?.id
                model._state.update { s ->
                    val sos = s.sos.last?.takeIf { it.clientEventId == draft.localId } ?: return@update s
                    s.copy(
                        lastIncidentServerId = serverId ?: s.lastIncidentServerId,
                        sos = s.sos.copy(last = sos.copy(
                            delivery = delivery,
                            serverId = serverId,
                            errorStatus = if (delivery == SosDelivery.Refused) status else null,
                        )),
                    )
                }
                // Outbox scheduling follows the state update and happens only for the account
                // still on duty.
                if (queued)
                    OutboxLogic.enqueue(model.getApplication<Application>(), model.apiBase)
            }
        }
}
