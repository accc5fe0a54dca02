package com.ralbedor.guard.n1.ui

import android.app.Application
import android.app.NotificationManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.internal.mlkit_vision_common.zzjf
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.face.FacePayload
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.location.OpenDuty
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.residentsos.ResidentSosAckState
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert
import com.ralbedor.guard.n1.residentsos.ResidentSosAlertLogic
import com.ralbedor.guard.n1.residentsos.ResidentSosDuty
import com.ralbedor.guard.n1.residentsos.ResidentSosReconcile
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.session.GuardProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The duty screen: resuming GPS capture for an active shift, the override request,
 * dispatch actions, the resident-SOS sync and the post queue.
 */
class DutyViewModel(application: Application) : AndroidViewModel(application) {

    private val credentials = GuardCredentialStore.get(application)
    val apiBase: String = credentials.apiBase
    private val _state = MutableStateFlow(DutyUiState())
    val state: StateFlow<DutyUiState> = _state.asStateFlow()

    /** Becomes true once the loaded profile has been applied to [state]. */
    private val profileApplied = MutableStateFlow(false)

    /**
     * Rehydrate a patrol round the guard was already holding when the process died.
     */
    fun restoreHeldRound(roundId: String) {
        // A patrol already in state is never replaced.
        if (_state.value.patrol != null) return
        // Read before the coroutine starts, so the round is started for the account current at
        // call time.
        val id = accountId()
        viewModelScope.launch {
            val duty = threadDuty() ?: return@launch
            val live = withContext(Dispatchers.Default) { HeldRoundLookup(http, apiBase).fetch(id, duty.serverSessionId, roundId) }
            // The locally held round is consulted only when the server returned no live round.
            val round = if (live == null) EscalationSessionStore.held(getApplication()) else null
            // With neither source available, the stale held-round entry is cleared.
            if (live == null && round == null) {
                EscalationSessionStore.clear(getApplication())
                return@launch
            }
            val report = round?.key?.let(PatrolOfflineReports::report)
            PatrolLeader.get(getApplication()).startRound(
                siteId = live?.siteId ?: requireNotNull(duty.siteId),
                serverSessionId = live?.serverSessionId ?: duty.serverSessionId,
                guardId = id,
                roundId = roundId,
                restored = PatrolRestoredRound.from(live, round),
                roundKey = round?.key,
                dispatchId = round?.dispatchId,
                dispatchSiteTarget = round?.dispatchSiteTarget ?: false,
                dispatchWeapon = round?.dispatchWeapon ?: false,
                firstReportCooldownEndsAtMillis = report?.cooldownEndsAtMillis,
                firstReportReadyPending = report?.readyPending ?: false,
                firstReportAttempts = report?.attempts ?: 0,
                requestId = round?.requestId,
            )
        }
    }

    /**
     * Re-attach to a GPS loop the OS resurrected with a null intent: `gpsOn` survives process
     * death together with the server session id it belongs to.
     */
    fun resumeDutyGps() {
        val active = _state.value.session as? DutySession.Active ?: return
        // Capture is already running for this shift.
        if (active.gpsOn && DutyLocationService.runningNow) return
        // A blank server session id is treated as no session.
        val sessionId = active.serverSessionId?.takeUnless { it.isBlank() } ?: return
        if (!active.copy(gpsOn = true).gpsOn) return
        // gpsOn is set only when the start call returns true.
        if (zzjf.start(getApplication<Application>(), sessionId, apiBase)) {
            _state.update { current ->
                // Only mark the session that was started, not one that replaced it meanwhile.
                val session = current.session as? DutySession.Active
                if (session != null && session.serverSessionId == sessionId) {
                    current.copy(session = session.copy(gpsOn = true))
                } else {
                    current
                }
            }
        }
    }

    /** Resume override polling for an ask the guard was waiting on when the process died. */
    fun resumeOverrideChecks() {
        val waiting = _state.value.overrideAsk as? OverrideAsk.Waiting ?: return
        setOverrideAutoCheck(waiting.requestId, true)
    }

    /**
     * A clock-out left queued by an earlier attempt. The profile is captured now so the send
     * is dropped if another guard has signed in by the time it runs.
     */
    fun sendClockOut(pending: DutySession.ClockOutPending) {
        // Read now, before the coroutine runs, so a later sign-in by another guard is detected.
        val expected = credentials.profile.value
        viewModelScope.launch {
            if (!stillSignedIn(expected)) return@launch
            OutboxFlushWorker.enqueue(getApplication<Application>(), apiBase)
            // Clears the session only if it is still this pending clock-out and not one that
            // replaced it.
            _state.update { if (it.session == pending) it.copy(session = null) else it }
        }
    }

    fun sendDispatch(dto: DispatchDto, action: String, taskRef: String, taskNote: String) {
        // Unknown actions are rejected before busy is set, so they leave no trace in the state.
        if (action !in DispatchInboxLogic.ACTIONS) return
        // busy allows only one dispatch action at a time.
        if (_state.value.busy || requireDuty("actualizar una tarea") == null) return
        // Captured before the request so a result arriving after another account signs in is
        // dropped instead of written into its state.
        val ownerId = accountId()
        _state.update { it.copy(networkError = null, busy = true) }
        viewModelScope.launch {
            fun stillCurrent(): Boolean = accountId() == ownerId
            try {
                val result = http.performDispatchAction(
                    baseUrl = apiBase, dispatchId = dto.dispatchId,
                    action = action, taskRef = taskRef, note = taskNote,
                )
                when (result) {
                    is DispatchActionOutcome.SentResult -> {
                        if (stillCurrent()) _state.update { current ->
                            current.copy(
                                busy = false,
                                dispatches = DispatchInboxLogic.applyAction(
                                    current.dispatches, dto.dispatchId, result.status, result.proofOfId,
                                ),
                            )
                        }
                    }
                    is DispatchActionOutcome.Failed ->
                        if (stillCurrent()) _state.update { current -> current.copy(busy = false, networkError = result.message) }
                }
            } catch (e: Exception) {
                // Any exception, not only network ones, shows the generic no-server message.
                if (stillCurrent()) _state.update { current ->
                    current.copy(busy = false, networkError = getApplication<Application>().getString(com.ralbedor.guard.n1.R.string.error_no_server))
                }
            }
        }
    }

    /**
     * Queues an override request for the scan-in [record]; the record and, when present, the
     * face capture are stored before it is posted. Returns whether it was posted.
     */
    fun sendOverrideAsk(face: FacePayload?, record: EnterDutyRecord, requestId: String): Boolean {
        // A fresh request id with any earlier approval cleared.
        val queued = record.copy(requestId = requestId, approval = null)
        // The ask is shown as Queued before storing, and stays so if storing fails and false is
        // returned.
        _state.update { it.copy(notice = null, networkError = null, overrideAsk = OverrideAsk.Queued(requestId)) }
        // Short-circuits: the face is stored only after the record was stored, and the request is
        // posted only when both stores succeeded.
        if (rememberEnterDuty(queued) && (face == null || rememberFace(queued, face))) {
            postEnterDuty(queued)
            return true
        }
        return false
    }

    fun sendQueued(reportAll: Boolean) {
        // Schedules the background flush and also drains in this scope.
        OutboxFlushWorker.enqueue(getApplication<Application>(), apiBase)
        viewModelScope.launch { drainOutbox(reportAll) }
    }

    fun setOverrideAutoCheck(requestId: String, autoCheck: Boolean) {
        _state.update { current ->
            val waiting = current.overrideAsk as? OverrideAsk.Waiting
            if (waiting != null && waiting.requestId == requestId) {
                // Only autoCheck changes; a call with a stale requestId leaves the state
                // untouched.
                current.copy(overrideAsk = OverrideAsk.Waiting(waiting.requestId, waiting.reason, autoCheck))
            } else {
                current
            }
        }
    }

    /** Does [profile] still match the loaded one, apart from its site list? */
    fun stillSignedIn(profile: GuardProfile?): Boolean {
        val current = credentials.profile.value
        if (profile == null) return current == null
        // The site list is ignored: the caller's profile takes the current siteIds before
        // comparing, so a profile that differs only in its sites still counts as signed in.
        return current != null && profile.copy(siteIds = current.siteIds) == current
    }

    suspend fun syncResidentSos(
        guardId: String,
        lastRun: String?,
        active: List<ResidentSosAlert>,
        lastSyncAt: Long,
    ) {
        val application = getApplication<Application>()
        val change: ResidentSosReconcile = withContext(Dispatchers.IO) {
            // A null reconcile ends the sync before any ring, cancel or flush.
            ResidentSosDuty.reconcile(getApplication(), guardId, lastRun, active, lastSyncAt)
        } ?: return
        change.inserts
            .filter { it.ackState == ResidentSosAckState.Ringing }
            .forEach { ResidentSosDuty.ring(application, it) }
        // Alerts no longer ringing lose their notification.
        change.updates
            .filter { it.ackState != ResidentSosAckState.Ringing }
            .forEach { alert ->
                application.getSystemService(NotificationManager::class.java)
                    ?.cancel("resident-sos:".plus(alert.dispatchId).hashCode())
            }
        closedResidentSos(change.removals)
        val owed: Iterable<ResidentSosAlert> = withContext(Dispatchers.IO) {
            ResidentSosDuty.owed(getApplication(), guardId)
        }
        // Flushes only when at least one owed alert still needs a receipt or is queued.
        if (owed.any { ResidentSosAlertLogic.needsReceipt(it) || it.ackState == ResidentSosAckState.Queued }) {
            flushResidentSos(guardId)
        }
    }

    fun threadDuty(): ThreadDuty? {
        val open = ownedDuty() as? WorkingShift.Open ?: return null
        val duty = open.duty
        // A blank server session id counts as no open duty.
        val serverSessionId = duty.serverSessionId?.takeUnless { it.isBlank() } ?: return null
        return ThreadDuty(serverSessionId, duty.siteId)
    }

    /**
     * Runs while the screen is started: checks that an active shift is still open on the server,
     * resumes GPS, confirms a restored shift and pending override checks, then follows the state.
     */
    suspend fun whileScreenStarted() {
        // Suspends until the loaded profile has been applied, so the session checked below is that
        // profile's, not the empty default state.
        profileApplied.first { it }
        if (_state.value.session is DutySession.Active) {
            val openDuty: OpenDuty? = withContext(Dispatchers.IO) { OpenDuty.lookup(getApplication(), apiBase) }
            // A null lookup means the server no longer has an open shift, so the local shift is
            // ended before GPS or checks are resumed.
            if (openDuty == null) endShiftClosedByServer()
        }
        // Runs after the server check, so GPS is never resumed for a shift that was just ended.
        resumeDutyGps()
        confirmRestoredShift()
        resumeOverrideChecks()
        // distinctUntilChanged restarts the heartbeat only when on-duty actually flips;
        // collectLatest cancels a running heartbeat when the guard goes off duty.
        _state.map { it.session is DutySession.Active }
            .distinctUntilChanged()
            .collectLatest { onDuty -> if (onDuty) runDutyHeartbeat() }
    }
}
