package com.ralbedor.guard.n1.ui

import android.app.Application
import android.os.SystemClock
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.PatrolStartResultDto
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.patrol.PatrolStartResult
import com.ralbedor.guard.n1.time.CapturedTime
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class DutyViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(DutyUiState())
    val state: StateFlow<DutyUiState> = _state.asStateFlow()

    private val apiBase = FeedEnvironment.reviewApiBaseUrl(application)
    private val outbox = CheckpointOutboxRepository.get(application)

    private suspend fun beginPatrol(siteId: String, route: PatrolRoute) {
        // No active shift, or a shift at another site, ends the attempt silently apart from
        // clearing the offsite warning.
        val shift = ownedDuty()?.takeIf { it.siteId == siteId }
        if (shift == null) {
            _state.update { it.copy(offsiteWarning = false) }
            return
        }
        val contentResolver = getApplication<Application>().contentResolver
        val nowMs = System.currentTimeMillis()
        // Fall back to the monotonic nano clock where elapsedRealtime isn't available.
        val elapsedMs = try {
            SystemClock.elapsedRealtime()
        } catch (e: RuntimeException) {
            System.nanoTime() / 1_000_000L
        }
        // Pairs wall time with a boot counter and time since boot; the counter reads as 0 where
        // the setting is absent.
        val clock = CapturedTime(nowMs, Settings.Global.getInt(contentResolver, "boot_count", 0), elapsedMs)
        // Only an open shift has a server session id; a pending clock-in leaves it null.
        val serverSessionId = (shift as? WorkingShift.Open)?.duty?.serverSessionId
        val minted: PatrolStartResult = if (route.checkpoints.isEmpty()) {
            PatrolStartResult.Err()
        } else {
            // Two random 64-bit values as unsigned hex without zero padding, so each part runs 1
            // to 16 digits, e.g. "patrol-1f-a03c".
            val patrolId = "patrol-${Random.nextLong().toULong().toString(16)}-${Random.nextLong().toULong().toString(16)}"
            PatrolStartResult.Ok(
                PatrolSession(
                    patrolId,
                    route.id,
                    route.siteId,
                    serverSessionId,
                    null,
                    PatrolSessionState.InProgress,
                    emptySet(),
                    emptySet(),
                    nowMs,
                    null,
                    null,
                    0,
                )
            )
        }
        if (minted is PatrolStartResult.Err) {
            _state.update { it.copy(actionMessage = "Esta ronda no tiene puntos.", offsiteWarning = false) }
            return
        }
        // The cast cannot fail because the Err case returned just above.
        val session = (minted as PatrolStartResult.Ok).session

        // Only an unconfirmed clock-in carries a local shift id to stamp on the run.
        val localShiftId = (shift as? WorkingShift.Pending)?.clockIn?.shiftId
        // A var, because the server run id is added only after a successful start.
        var stamped = session.copy(guardShiftId = localShiftId)

        val outcome: ApiResult<PatrolStartResultDto> = when (shift) {
            is WorkingShift.Open -> withContext(Dispatchers.IO) {
                ServerReview.beginPatrol(shift, route, stamped, clock)
            }
            // Clocked in on the phone alone: there is no server to ask.
            is WorkingShift.Pending -> ApiResult.Err(-1, "clock_in_pending")
        }
        // The shift may have changed while the request was in flight.
        if (ownedDuty()?.siteId != siteId) return
        // A closed shift takes priority over the outcome, so no patrol is shown.
        if (PatrolStartRules.shiftClosed(outcome)) {
            _state.update { it.copy(offsiteWarning = false) }
            endShiftClosedByServer()
            return
        }

        when (outcome) {
            is ApiResult.Ok -> {
                stamped = stamped.copy(serverRunId = outcome.value.runId)
                // The outbox links the local patrol id to the server run under this account, so
                // queued scans are sent against that run.
                outbox.bindRunId(stamped.id, outcome.value.runId, accountId())
                // Even with the run bound, a late start ends the shift instead of opening the
                // patrol.
                if (PatrolStartRules.startedLate(outcome)) {
                    _state.update { it.copy(offsiteWarning = false) }
                    endShiftClosedByServer()
                } else {
                    _state.update {
                        it.copy(
                            reviewWarning = null,
                            actionMessage = null,
                            offsiteWarning = false,
                            route = route,
                            activePatrol = stamped,
                            queue = QueueCounts.reduce(it.queue, QueueChange.PatrolReset),
                            patrolInProgress = true,
                            checkpointScans = emptyMap(),
                            checkpointFailures = emptyMap(),
                            lastScan = null,
                        )
                    }
                    // The flush is queued only here; the error path starts the patrol locally
                    // without one.
                    OutboxFlushWorker.enqueue(getApplication(), apiBase)
                }
            }
            is ApiResult.Err -> {
                // On any error the patrol still starts on the phone, with a warning instead of a
                // block.
                val pending = shift is WorkingShift.Pending
                _state.update {
                    it.copy(
                        reviewWarning = if (pending) {
                            "Ronda iniciada en el teléfono · se envía cuando se confirme tu entrada"
                        } else {
                            "Ronda iniciada sin confirmación del servidor"
                        },
                        actionMessage = if (pending) {
                            // For a pending shift the error was made locally, so there is no
                            // server failure to report.
                            null
                        } else {
                            GuardErrorText.sentence(GuardOp.PatrolStart, outcome.status, outcome.message)
                        },
                        offsiteWarning = false,
                        route = route,
                        activePatrol = stamped,
                        queue = QueueCounts.reduce(it.queue, QueueChange.PatrolReset),
                        patrolInProgress = true,
                        checkpointScans = emptyMap(),
                        checkpointFailures = emptyMap(),
                        lastScan = null,
                    )
                }
            }
        }
    }

}
