package com.ralbedor.guard.n1.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.BuildConfig
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.duty.workingShift
import com.ralbedor.guard.n1.face.FaceActions
import com.ralbedor.guard.n1.face.FaceAttachmentStore
import com.ralbedor.guard.n1.face.FaceEvent
import com.ralbedor.guard.n1.location.GpsFixStatus
import com.ralbedor.guard.n1.location.LocationPermissionLevel
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSessionStore
import com.ralbedor.guard.n1.patrol.SiteRoundsStore
import com.ralbedor.guard.n1.residentsos.ResidentSosFlush
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.session.GuardProfile
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Holds the duty screen state in one StateFlow; loaders collect into it for as long as
 * viewModelScope lives.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class DutyViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(DutyUiState())
    val state: StateFlow<DutyUiState> = _state.asStateFlow()

    private val credentials = GuardCredentialStore.create(application)
    private val faceAttachments = FaceAttachmentStore.create(application)
    private val enterDutyEvents = EnterDutyClientEventStore(application.filesDir)
    private val patrolStore = PatrolSessionStore(application.filesDir)
    private val routeStore = SiteRoundsStore(application.filesDir)

    val faceActions = FaceActions(::face)

    private val apiBase = BuildConfig.AYUDA_API_BASE_URL
    private var gpsFixAgeJob: Job? = null

    val sessionProfile: Flow<GuardProfile?> = credentials.profile.distinctUntilChangedBy { it?.id }

    private suspend fun flushResidentSos(accountId: String) {
        val flush: ResidentSosFlush = withContext(Dispatchers.IO) {
            ResidentSosFlush.run(getApplication(), api, accountId)
        } ?: return
        closedResidentSos(flush.closed)
        val result = flush.result
        // Anything left unsent is handed to the background outbox worker.
        if (result.attempted > result.succeeded) {
            OutboxFlushWorker.enqueue(getApplication(), apiBase)
        }
    }

    /** Follows the signed-in profile: [empty] while nobody is signed in, else what [load] gives. */
    fun <T> forAccount(empty: Flow<T>, load: (GuardProfile) -> Flow<T>): Flow<T> =
        sessionProfile.flatMapLatest { profile -> if (profile == null) empty else load(profile) }

    /** Like [forAccount], but also restarts whenever the part of the state picked by [select] changes. */
    fun <K, T : Serializable> forAccountAnd(
        select: (DutyUiState) -> K,
        empty: T,
        load: (GuardProfile, K) -> Flow<T>,
    ): Flow<T> {
        // distinctUntilChanged keeps unrelated state updates from restarting the load; only a new
        // key or profile does.
        val keys = _state.map { select(it) }.distinctUntilChanged()
        // flatMapLatest cancels the running load whenever the profile id or the key changes.
        return combine(sessionProfile, keys) { profile, key -> profile to key }
            .flatMapLatest { (profile, key) -> if (profile == null) flowOf(empty) else load(profile, key) }
    }

    /** Forgets the pending enter-duty event of this account together with its face attachments. */
    private fun forgetEnterDuty() {
        val actsFor = accountId()
        if (actsFor.isBlank()) return
        // A failed read still lets the event file be deleted below.
        runCatching {
            enterDutyEvents.read(actsFor)?.let { faceAttachments.clear(actsFor, it.clientEventId) }
        }
        runCatching { if (actsFor.isNotBlank()) enterDutyEvents.fileFor(actsFor).delete() }
    }

    /** Forgets the recorded round and its route, unless the round is held for a shift. */
    private fun forgetRound(accountId: String) {
        val recorded = runCatching { patrolStore.read(accountId) }.getOrNull()
        // A round held for a shift keeps both the round and its route.
        if (recorded?.heldForShiftId != null) return
        // Each removal is guarded separately, so a failed clear still deletes the route file.
        runCatching { patrolStore.clear(accountId) }
        runCatching { if (accountId.isNotBlank()) routeStore.fileFor(accountId).delete() }
    }

    private val api: GuardApiClient
        // The bearer is read at call time, so a session exchanged since construction is used.
        get() = GuardApiClient(
            apiBase,
            credentials.accessToken(),
            ::refreshSession,
        )

    private fun <T> intoQueue(flow: Flow<T>, kind: QueueKind) {
        viewModelScope.launch { flow.collect { items -> _state.update { it.withQueue(kind, items) } } }
    }

    private fun <T> intoState(
        flow: Flow<T>,
        mutate: (DutyUiState, T) -> DutyUiState,
    ) {
        viewModelScope.launch { flow.collect { input -> _state.update { mutate(it, input) } } }
    }

    /** Asks for the server run of the round [patrolId] and stores it on that round if it has none yet. */
    private suspend fun learnServerRun(patrolId: String): String? {
        val account = accountId()
        val runId = withContext(Dispatchers.IO) {
            runCatching { api.patrolRunId(account, patrolId) }.getOrNull()
        } ?: return null
        // The run id is set only if the same round is still loaded and has none, so a round
        // switched meanwhile or an existing id is left alone.
        _state.update { state ->
            val patrol = state.patrol?.takeIf { it.id == patrolId && it.serverRunId == null }
            if (patrol != null) state.copy(patrol = patrol.copy(serverRunId = runId)) else state
        }
        // The id is returned even when the state was not updated.
        return runId
    }

    fun loadCurrentPostOrder() {
        val shift = requireDuty("ver la orden") ?: return
        val siteId = shift.siteId
        val account = accountId()
        viewModelScope.launch {
            val order = withContext(Dispatchers.IO) {
                runCatching { api.postOrder(account, siteId) }.getOrNull()
            }
            // A failed request stores null and replaces any order loaded before.
            _state.update { it.copy(postOrder = order) }
        }
    }

    fun loadSessionSite(profile: GuardProfile): Job =
        viewModelScope.launch {
            val site = withContext(Dispatchers.IO) { runCatching { api.sessionSite(profile) }.getOrNull() }
            // A failed lookup leaves the site null, which makes ownedDuty and ownedRoute return
            // null.
            _state.update { it.copy(site = site) }
        }

    internal fun onFixFailed(failure: FixFailure) {
        _state.update { state ->
            if (!state.locating) state else {
                val failed = state.copy(
                    locating = false,
                    locationNotice = failure.sentence,
                    locationServicesOn = state.locationServicesOn && failure != FixFailure.LocationOff,
                )
                // The fence label is recomputed from the failed state with the last fix still
                // known.
                failed.copy(fenceLabel = updatedFenceLabel(failed, state.lastFix))
            }
        }
        face(FaceEvent.Abandoned)
    }

    fun onGpsFix(status: GpsFixStatus) {
        _state.update { state ->
            if (state.phase != ShiftPhase.OnDuty) state else {
                // Elapsed realtime counts deep sleep, so the fix age stays right across suspend.
                val now = SystemClock.elapsedRealtimeNanos()
                // A fix older than two minutes counts as no fix.
                val fix = if (status.state != GpsFixStatus.State.NoFix &&
                    now - status.fixElapsedRealtimeNanos > 120_000_000_000L
                ) {
                    // The original timestamp is kept, so later checks still measure from the real
                    // fix time.
                    GpsFixStatus(null, GpsFixStatus.State.NoFix, status.fixElapsedRealtimeNanos)
                } else {
                    status
                }
                state.copy(gpsFix = fix)
            }
        }
        // Each call replaces the timer, so only the latest status is rechecked.
        gpsFixAgeJob?.cancel()
        gpsFixAgeJob = viewModelScope.launch {
            delay(120_000L)
            // Feeding the status back after two minutes turns it stale if nothing newer arrived;
            // this re-arms the timer even off duty, and stops only when no fix is stored.
            onGpsFix(_state.value.gpsFix ?: return@launch)
        }
    }

    fun onLocationDialogUnavailable() {
        _state.update { state ->
            if (state.locationPermission == LocationPermissionLevel.None) {
                state.copy(locationDialogUnavailable = true)
            } else {
                state
            }
        }
    }

    fun onScanPayload(raw: String, manual: Boolean) {
        val payload = raw.trim()
        if (payload.isEmpty()) return
        viewModelScope.launch { recordScan(payload, manual) }
    }

    /** The working shift, but only when it is at the loaded site and that site is one of the guard's. */
    fun ownedDuty(): WorkingShift? {
        val shift = workingShift(_state.value.session) ?: return null
        // Without a profile the list is empty, so no shift is owned.
        val siteIds = credentials.profile.value?.siteIds ?: emptyList()
        val site = _state.value.site
        val siteId = shift.siteId
        return if (site != null && site.id == siteId && siteId != null && siteId.isNotBlank() && siteId in siteIds) {
            shift
        } else {
            null
        }
    }

    /** The loaded route, but only when it belongs to the site of [ownedDuty]. */
    fun ownedRoute(): PatrolRoute? {
        val shift = ownedDuty() ?: return null
        val route = _state.value.route ?: return null
        // A route for another site counts as no route.
        return if (route.siteId == shift.siteId) route else null
    }
}
