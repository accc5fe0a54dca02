package com.ralbedor.guard.n1.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.face.FaceEvent
import com.ralbedor.guard.n1.face.FacePayload
import com.ralbedor.guard.n1.location.DutyGpsWatchdog
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.outbox.PendingClockInDrain
import com.ralbedor.guard.n1.session.SessionSite
import com.ralbedor.guard.n1.sync.HeartbeatWorker
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DutyViewModel(application: Application) : AndroidViewModel(application) {

    private val apiBase: String = ""

    private val pendingClockOuts = PendingClockOutStore(application)

    private val _state = MutableStateFlow(DutyUiState())
    val state: StateFlow<DutyUiState> = _state.asStateFlow()

    /**
     * The clock-in offered for a supervisor override, kept together with its face payload
     * until the guard decides.
     */
    private var offeredRecord: EnterDutyRecord? = null
    private var offeredFace: FacePayload? = null

    /** True while a shift restored on the phone has not yet been confirmed by the server. */
    private var restoredUnconfirmed: Boolean = false

    private fun applyEnterDutyReply(outcome: PendingClockInDrain.Outcome, site: SessionSite?) {
        val record = outcome.record
        val wasOverrideRequest = record.overrideReason != null
        val answer = outcome.answer
        // Ordinal 1 returns before anything else runs, leaving the flag set, so the next reply
        // goes through this check again. Ordinals 0 and 2 clear the flag and go on to apply the
        // reply.
        if (restoredUnconfirmed) {
            // Ordinal 1 keeps the restored shift unconfirmed; ordinal 2 stops location tracking.
            when (restoredShiftAfter(answer).ordinal) {
                0 -> {}
                1 -> {
                    _state.update {
                        it.copy(
                            busy = false,
                            status = "Turno retomado en el tel\u00e9fono \u00b7 sin confirmar: sin conexi\u00f3n con el servidor",
                            faceCheckPending = false,
                        )
                    }
                    return
                }
                2 -> DutyLocationService.stop(getApplication())
                else -> throw NoWhenBranchMatchedException()
            }
            // This is reached only after ordinal 0 or 2, never after the early return above.
            restoredUnconfirmed = false
        }
        val idle = DutySession.Idle
        when (answer) {
            is EnterDutyReply.OverridePending -> {
                // Unlike the other non-confirmed replies, this one remembers the clock-in, now
                // carrying the server's request id, so the pending override can be picked up
                // again.
                val pendingRecord = record.asPendingRequest(answer.requestId)
                val overrideReason = pendingRecord.overrideReason ?: ""
                rememberEnterDuty(pendingRecord)
                _state.update {
                    it.copy(
                        session = idle,
                        busy = false,
                        status = null,
                        error = null,
                        faceCheckPending = false,
                        overrideAsk = OverrideAsk.Waiting(answer.requestId, overrideReason, true),
                    )
                }
            }
            is EnterDutyReply.OverrideRefused -> {
                forgetEnterDuty()
                _state.update {
                    it.copy(
                        session = idle,
                        busy = false,
                        status = null,
                        error = null,
                        faceCheckPending = false,
                        overrideAsk = OverrideAsk.Rejected(answer.note),
                    )
                }
            }
            is EnterDutyReply.NeedsOverride -> {
                forgetEnterDuty()
                // The override reason and request id are cleared so that accepting the offer
                // builds a fresh request, not a repeat of an earlier one.
                offeredRecord = record.copy(overrideReason = null, overrideRequestId = null)
                offeredFace = FacePayload.None
                _state.update {
                    it.copy(
                        session = idle,
                        busy = false,
                        status = null,
                        error = null,
                        faceCheckPending = false,
                        overrideAsk = OverrideAsk.Offered(answer.why),
                    )
                }
            }
            is EnterDutyReply.Confirmed -> {
                // Pending clock-outs are cleared only for a non-blank account, and a failure to
                // clear does not stop the clock-in.
                val currentAccountId = accountId()
                if (!currentAccountId.isBlank()) {
                    runCatching { pendingClockOuts.clear(currentAccountId) }
                }
                // If the server sends no clock-in time, the phone's current time is used, here and
                // in the status text.
                val clockInMillis = (answer.clockInAt ?: OffsetDateTime.now()).toInstant().toEpochMilli()
                // The shift end is used only when the assigned shift is the one this record
                // clocked into. Example: a shift ending at 18:00 allows restarts until 19:00
                // (3,600,000 ms). With no match, a clock-in at 08:00 allows them until 08:00 the
                // next day (86,400,000 ms).
                val shiftEndMillis = _state.value.assignedShift
                    ?.takeIf { it.id == record.shiftId }
                    ?.endsAt?.toInstant()?.toEpochMilli()
                // Tracking may be restarted until an hour after the shift ends, or a day after clock-in.
                val restartUntil =
                    if (shiftEndMillis != null) shiftEndMillis + 3_600_000L else clockInMillis + 86_400_000L
                val prefs = getApplication<Application>().getSharedPreferences("duty_location", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putString("account_id", record.accountId)
                editor.putString("local_session_id", answer.sessionId)
                editor.putString("site_id", record.siteId)
                editor.putString("api_base", apiBase)
                editor.putLong("restart_until", restartUntil)
                // commit() writes synchronously, so these values are stored before the watchdog,
                // heartbeat and location service below are started.
                editor.commit()
                LocationDuty.running.set(true)
                DutyGpsWatchdog.schedule(getApplication())
                HeartbeatWorker.sendIfChanged(getApplication())
                // The true passed here is replaced at once by what the location service start
                // returns.
                val active = DutySession.Active("shift-" + answer.sessionId, record.siteId, answer.sessionId, true)
                val tracked = active.copy(
                    locationRunning = DutyLocationService.start(getApplication(), answer.sessionId, apiBase)
                )
                val status = confirmedEnterDutyStatus(answer.clockInAt ?: OffsetDateTime.now(), answer.late)
                _state.update {
                    val patrol = it.patrol?.let { held ->
                        if (held.heldForShiftId == record.shiftId) {
                            held.copy(sessionId = answer.sessionId, heldForShiftId = null)
                        } else {
                            held
                        }
                    }
                    it.copy(
                        session = tracked,
                        finishedShiftId = null,
                        busy = false,
                        status = if (answer.overrideUsed) status + " \u00b7 con permiso del supervisor" else status,
                        error = null,
                        faceCheckPending = false,
                        patrol = patrol,
                        roundSummary = null,
                        incidentTypes = null,
                        incidentTypesLoading = false,
                        incidentTypesFailed = false,
                        porter = null,
                        porterError = null,
                        overrideAsk = null,
                    )
                }
                loadCurrentPostOrder()
                loadIncidentTypes()
                refreshPorter()
                resumeRound(answer.sessionId, record.siteId)
                sendQueued(true)
            }
            is EnterDutyReply.Unconfirmed -> {
                if (wasOverrideRequest) {
                    val reason = record.overrideReason ?: ""
                    _state.update {
                        val requestId = record.overrideRequestId
                        val ask: OverrideAsk =
                            if (requestId != null) OverrideAsk.Waiting(requestId, reason, true)
                            else OverrideAsk.Queued(reason)
                        it.copy(
                            session = idle,
                            busy = false,
                            status = null,
                            error = GuardErrorText.sentence(GuardOp.Override, outcome.reply as ApiResult.Err),
                            faceCheckPending = false,
                            overrideAsk = ask,
                        )
                    }
                } else {
                    // The clock-in record is not forgotten here, so the outbox flush can send it
                    // again. Until then the session shows as unconfirmed, not idle.
                    _state.update {
                        it.copy(
                            session = DutySession.ClockInUnconfirmed(record.clientEventId, record.siteId, record.shiftId),
                            busy = false,
                            status = null,
                            error = null,
                            faceCheckPending = false,
                            overrideAsk = null,
                        )
                    }
                    // The post order is fetched only when it is neither loaded nor known to be
                    // absent.
                    if (_state.value.postOrder == null && !_state.value.postOrderNone) {
                        loadCurrentPostOrder()
                    }
                    restoreHeldRound(record.shiftId)
                    OutboxFlushWorker.enqueue(getApplication(), apiBase)
                }
            }
            is EnterDutyReply.ShiftFinished -> {
                forgetEnterDuty()
                _state.update {
                    it.withShiftFinished(record.shiftId).copy(
                        session = idle,
                        busy = false,
                        status = null,
                        error = null,
                        faceCheckPending = false,
                        overrideAsk = null,
                    )
                }
            }
            is EnterDutyReply.FaceRefused -> {
                forgetEnterDuty()
                _state.update {
                    it.copy(
                        session = idle,
                        busy = false,
                        status = null,
                        error = null,
                        faceCheckPending = false,
                        overrideAsk = null,
                    )
                }
            }
            is EnterDutyReply.Rejected -> {
                forgetEnterDuty()
                _state.update { it.copy(overrideAsk = null) }
                // A closed entry is reported as status, any other refusal as an error.
                val alreadyClosed = answer.message == "Esa entrada ya se cerr\u00f3."
                _state.update {
                    it.copy(
                        session = idle,
                        busy = false,
                        status = if (alreadyClosed) answer.message else null,
                        error = if (!alreadyClosed) answer.message else null,
                        faceCheckPending = false,
                    )
                }
            }
        }
        // This runs for every reply except the early return for a restored shift that is still
        // unconfirmed.
        face(FaceEvent.Replied(answer, record))
        _state.update { it.withoutStrandedHeldRound() }
        refreshHeldUnsent()
        if (site != null) {
            // The fence label is recomputed from the last fix only when a site is given.
            _state.update { it.copy(fenceLabel = updatedFenceLabel(it, it.lastFix)) }
        }
    }
}
