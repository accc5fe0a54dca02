/*
 * Routes resident and visitor actions keyed by a string to the resident desk or porter services;
 * recordAnyway saves the pending blocked visitor draft as rejected.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.PorterOutcome
import kotlinx.coroutines.flow.update

private object DutyViewModelRetryResident {
    suspend fun retryRequest(model: DutyViewModel, key: String) {
        model.residentDesk.retry(key)
    }

    suspend fun checkout(model: DutyViewModel, key: String) {
        model.porteria.checkout(key)
    }

    suspend fun extendStay(model: DutyViewModel, key: String) {
        model.porteria.extendStay(key)
    }

    suspend fun recordAnyway(model: DutyViewModel, key: String) {
        // Records the blocked visitor as rejected, with the typed reason or a default one.
        val porteria = model.porteria
        // Without a pending blocked warning there is no draft to record, so nothing happens.
        val pending = porteria._state.value.blockedWarning ?: return
        // Here the key carries the typed reason, capped at 280 characters after trimming.
        val reason = key.trim().take(280).ifBlank { "En la lista de bloqueados" }
        porteria._state.update { it.copy(blockedWarning = null) }
        porteria.save(
            pending.draft.copy(outcome = PorterOutcome.Rejected, rejectReason = reason),
            null,
            null,
            false,
        )
    }
}
