package com.ralbedor.guard.n1.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import com.ralbedor.guard.n1.outbox.OutboxLogic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View model for the duty screen. It keeps the whole UI state as one immutable
 * [DutyUiState] snapshot.
 */
class DutyViewModel(application: Application) : AndroidViewModel(application) {

    private fun flushOutbox(showBusy: Boolean = false) {
        viewModelScope.launch {
            if (showBusy) _state.update { it.copy(busy = true) }
            // Failed non-retryable entries are put back in the queue first, so this pass tries
            // them again.
            withContext(Dispatchers.IO) { outbox.requeueFailedNonRetryable() }

            // This is a snapshot taken before any suspension, and the state may change while the
            // start call runs (see the id check below).
            val localPatrol = _state.value.patrol
            val afterMediaOutbox = ownedRoute()
            val ownedDuty = ownedDuty()
            // A run is started only once per patrol: when it has no server run, is not held for a
            // shift, and has a route and an open shift. A start the server already refused is
            // never sent again.
            if (localPatrol != null &&
                localPatrol.serverRunId == null &&
                localPatrol.heldForShiftId == null &&
                afterMediaOutbox != null &&
                ownedDuty is WorkingShift.Open &&
                localPatrol.id !in PatrolStartRules.refusedStarts
            ) {
                when (val started = withContext(Dispatchers.IO) {
                    remote.startPatrolRun(accountId(), localPatrol.id, afterMediaOutbox, ownedDuty.shift.shiftId)
                }) {
                    is ApiResult.Ok -> {
                        val runId = started.value.runId
                        val reconciled = localPatrol.copy(serverRunId = runId)
                        // This runs before the drains below, so queued entries bound here are sent
                        // with this run id in the same pass.
                        outbox.bindRunId(reconciled.id, runId, accountId())
                        // The user may have moved to another patrol while the call was in flight;
                        // in that case the newer patrol is left untouched.
                        if (_state.value.patrol?.id == reconciled.id) {
                            _state.update { it.copy(patrol = reconciled) }
                        }
                        // The server started the run late: the local shift is closed too.
                        if (PatrolStartRules.startedLate(started)) endShiftClosedByServer()
                    }
                    else -> {
                        // The server refused the start because the shift is closed
                        // there: never resend it again.
                        if (PatrolStartRules.shiftClosed(started)) {
                            // Adding the id here makes the start condition above false on every
                            // later flush.
                            PatrolStartRules.refusedStarts += localPatrol.id
                            endShiftClosedByServer()
                        }
                    }
                }
            }

            val correlationId = accountId()
            // Resident SOS entries drain before every other queue.
            flushResidentSos(correlationId)

            val checkpoints = withContext(Dispatchers.IO) { flushPoints(correlationId) }
            // Incident reports queued offline drain here too.
            val incidents = withContext(Dispatchers.IO) { flushInc(correlationId) }
            val timings = withContext(Dispatchers.IO) { flushDetails(correlationId) }
            val orderAck = withContext(Dispatchers.IO) { flushAck(correlationId) }
            val resolutions = withContext(Dispatchers.IO) { flushTasks(correlationId) }
            val pickups = withContext(Dispatchers.IO) { flushPorter(correlationId) }
            val imports = withContext(Dispatchers.IO) { flushParcels(correlationId) }
            val logbooks = withContext(Dispatchers.IO) { flushLogbook(correlationId) }
            val households = withContext(Dispatchers.IO) { flushResidents(correlationId) }
            // The result of this drain is not used.
            withContext(Dispatchers.IO) { flushExtra(correlationId) }
            val evidence = withContext(Dispatchers.IO) { flushMedia(correlationId) }
            val closes = withContext(Dispatchers.IO) { flushCloses(correlationId) }
            // Checkpoint and close results are reported together.
            val scans = CheckpointOutboxRepository.FlushResult(
                checkpoints.attempted + closes.attempted,
                checkpoints.succeeded + closes.succeeded,
                checkpoints.retryableFailures + closes.retryableFailures,
                closes.errors + checkpoints.errors,
            )
            // The post order is reloaded only if a duty is still owned after the drains.
            if (orderAck.succeeded > 0 && ownedDuty() != null) {
                loadCurrentPostOrder()
            }
            if (pickups.succeeded > 0 || imports.succeeded > 0 || households.succeeded > 0) refreshPorter()
            if (logbooks.succeeded > 0) {
                refreshLogbook()
            }
            if (resolutions.succeeded > 0) {
                refreshTasks()
            }

            val syncedTotal = listOf(
                evidence.succeeded, scans.succeeded, incidents.succeeded,
                timings.succeeded, orderAck.succeeded, resolutions.succeeded,
                pickups.succeeded, imports.succeeded, logbooks.succeeded,
                households.succeeded,
            ).sum()
            val attemptedTotal = listOf(
                evidence.attempted, scans.attempted, incidents.attempted,
                timings.attempted, orderAck.attempted, resolutions.attempted,
                pickups.attempted, imports.attempted, logbooks.attempted,
                households.attempted,
            ).sum()
            val errorTotal = listOf(
                evidence.errors.size, scans.errors.size, incidents.errors.size,
                timings.errors.size, orderAck.errors.size, resolutions.errors.size,
                pickups.errors.size, imports.errors.size, logbooks.errors.size,
                households.errors.size,
            ).sum()
            // The evidence result reports its retryable count through `retryable`, not
            // `retryableFailures`.
            val retryableTotal = listOf(scans, incidents, timings, orderAck, resolutions, pickups, imports, logbooks, households)
                .sumOf { it.retryableFailures } + evidence.retryable
            // Nothing was sent and every failure can be retried: keep the current status.
            val onlyRetryable = syncedTotal == 0 && errorTotal > 0 && errorTotal <= retryableTotal
            _state.update { current ->
                val next = current.copy(busy = current.busy && !showBusy)
                withQueueSettled(
                    next.copy(
                        statusMessage = when {
                            onlyRetryable -> next.statusMessage
                            attemptedTotal == 0 -> next.statusMessage
                            else -> "Cola enviada: $syncedTotal de $attemptedTotal"
                        },
                        errorMessage = if (syncedTotal == 0 && errorTotal > retryableTotal) {
                            "No se pudo enviar la cola: sigue guardada en el teléfono, intenta de nuevo con red."
                        } else null,
                    ),
                )
            }
            // Only checkpoint successes trigger this refresh; close successes do not.
            if (checkpoints.succeeded > 0) refreshPointVerdicts()
            OutboxLogic.enqueue(getApplication<Application>(), apiBase)
        }
    }

}
