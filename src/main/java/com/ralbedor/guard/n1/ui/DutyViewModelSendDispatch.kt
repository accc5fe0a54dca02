package com.ralbedor.guard.n1.ui

import android.os.SystemClock
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.location.DutyLocationFeed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Sends a dispatch transition and applies the server's reply to the UI state. */
internal suspend fun DutyViewModel.sendDispatch(
    action: String,
    dispatch: DispatchDto,
    outcome: String,
    note: String,
    account: String,
) {
    // Actions other than on-site never send a location fix.
    val fix = if (action == "on-site") {
        // An on-site report carries a location fix no older than two minutes
        // (in nanoseconds of elapsed realtime).
        DutyLocationFeed.recent(
            SystemClock.elapsedRealtimeNanos(),
            120_000_000_000L,
        )
    } else null
    val result = withContext(Dispatchers.IO) {
        updateDispatchResult(dispatch, action, fix, outcome, note)
    }
    when (result) {
        is ApiResult.Ok -> {
            // Store the resident SOS status only after the guard's transition
            // was accepted, and only for dispatches tied to an incident.
            if (!result.value.incidentId.isNullOrBlank() || dispatch.incidentId != null) {
                // The returned Result is ignored, so a failure in the SOS store never blocks the
                // list update below.
                withContext(Dispatchers.IO) { applyDispatchStatus(account, result) }
            }
            _state.update { current ->
                // Insert-if-absent: replace the matching dispatch, or append it.
                val all = current.dispatches
                // A known dispatch keeps its place in the list, and a new one is added at the end.
                val merged = if (all.any { it.id == result.value.id }) {
                    all.map { if (it.id == result.value.id) result.value else it }
                } else all + result.value
                // The response record may already be terminal; closed dispatches
                // are dropped and a summary message is shown instead.
                val open = merged.filter { it.status !in DispatchInboxLogic.CLOSED }
                current.copy(
                    dispatches = open,
                    dutyMessage = DispatchInboxLogic.transitionMessage(result.value),
                    busy = false,
                )
            }
        }
        is ApiResult.Err -> {
            // The dispatch list and duty message stay as they were until the refresh replaces
            // them.
            _state.update {
                it.copy(
                    dutyError = "No se pudo actualizar la tarea: el servidor no lo " +
                        "confirmó. Intenta de nuevo.",
                    busy = false,
                )
            }
            // The cached list may be stale; reload it.
            refreshDispatches()
        }
    }
}
