package com.ralbedor.guard.n1.ui

import android.app.Application
import android.app.NotificationManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.face.FaceEvent
import com.ralbedor.guard.n1.incident.IncidentDraft
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.GpsMarkPlan
import com.ralbedor.guard.n1.patrol.PatrolSessionStore
import com.ralbedor.guard.n1.postorder.CheckpointActionFormLogic
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert
import com.ralbedor.guard.n1.session.CredentialClockInGate
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.session.GuardProfile
import com.ralbedor.guard.n1.session.clockInGate
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DutyViewModel(
    application: Application,
    private val credentials: GuardCredentialStore,
    private val repository: DutyRepository,
    private val enterDutyEvents: EnterDutyClientEventStore,
    private val incidents: IncidentRepository,
    private val patrolStore: PatrolSessionStore,
) : AndroidViewModel(application) {

    /** Shift id of the shift being closed, taken from the enter-duty record or the assigned shift. */
    var closingShiftId: String? = null

    private val _state = MutableStateFlow(DutyUiState())

    val state: StateFlow<DutyUiState> = _state.asStateFlow()

    companion object {
        // Pure function: it folds one observed queue change into the counts and leaves everything
        // else in the state as it was.
        fun applyQueueTo(state: DutyUiState, observed: QueueChange.Observed): DutyUiState =
            state.copy(queue = QueueCounts.reduce(state.queue, observed))
    }

    private suspend fun saveSiteRounds(profile: GuardProfile, siteId: String) {
        // Both reads run side by side.
        val (rounds, checkpoints) = coroutineScope {
            val rounds = async { repository.siteRounds(siteId) }
            val checkpoints = async { repository.siteCheckpoints(siteId) }
            rounds.await() to checkpoints.await()
        }
        // The guard may have signed out while the reads were running.
        if (stillSignedIn(profile)) {
            withContext(Dispatchers.IO) {
                repository.saveSiteRounds(profile.accountId, siteId, rounds, checkpoints)
            }
        }
    }

    private suspend fun startGpsMark(checkpoint: Checkpoint, plan: GpsMarkPlan, markId: String) {
        if (checkpoint.checklist.isEmpty()) {
            // With no checklist, the mark is queued at once with a fixed ok payload.
            queueGpsMark(checkpoint, plan, markId, "{\"ok\":true}")
        } else {
            // A checklist has to be filled in first; the mark waits for the form.
            _state.update {
                it.copy(
                    errorMessage = null,
                    actionForm = CheckpointActionFormLogic.fromCheckpoint(checkpoint),
                    actionCheckpoint = checkpoint,
                    actionSaving = false,
                    actionError = null,
                    pendingGpsMark = PendingGpsMark(plan, markId),
                )
            }
        }
    }

    suspend fun enqueueIncident(
        draft: IncidentDraft,
        accountId: String,
        shiftId: String,
        fromPatrol: Boolean = false,
        silent: Boolean = false,
        sourceId: String? = null,
    ) = persistIncidentForQueue {
        incidents.enqueue(draft, accountId, shiftId, fromPatrol, silent, sourceId)
    }

    /**
     * Gives an empty string when nobody is signed in.
     */
    fun accountId(): String = credentials.profile.value?.accountId ?: ""

    fun beginEnterDuty() {
        val current = _state.value
        // Taps are ignored while a clock-in waits for confirmation.
        if (current.session is DutySession.ClockInUnconfirmed) return
        if (!canBeginEnterDuty(current, OffsetDateTime.now())) {
            // The missing-shift error shows only when idle, not busy and without a shift. Any
            // other refusal returns silently.
            if (current.assignedShift == null && current.session is DutySession.Idle && !current.busy) {
                _state.update { it.copy(errorMessage = noShiftError(it)) }
            }
            return
        }
        when (val gate = current.credentialCard?.clockInGate()) {
            is CredentialClockInGate.Blocked -> _state.update { it.copy(errorMessage = gate.message) }
            // A missing credential card does not block clock-in.
            CredentialClockInGate.Allowed, null -> {
                _state.update { fixRequested(SosStep.dropSettledAsk(it)) }
                // Face capture is waived only by an approved override that has waivesFace set.
                face(FaceEvent.Tapped((current.overrideAsk as? OverrideAsk.Approved)?.waivesFace == true))
            }
        }
    }

    fun closeShift(pending: DutySession.ClockOutPending) {
        // Only an active session can be closed.
        if (state.value.session !is DutySession.Active) return
        // A failed or blank read of the enter-duty record falls back to the assigned shift id, so
        // closing never stops on that read.
        val shiftId = runCatching { enterDutyEvents.read(accountId())?.shiftId }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: state.value.assignedShift?.id
        closingShiftId = shiftId

        // Location sharing stops fully only once the clock-out is remembered. Otherwise the
        // service stops in a way that keeps the shift, and the enter-duty record is not forgotten.
        val remembered = rememberClockOut(pending)
        if (remembered) {
            DutyLocationService.stop(getApplication<Application>())
            forgetEnterDuty()
        } else {
            DutyLocationService.stopKeepingShift(getApplication<Application>())
        }

        _state.update { it.copy(patrolSession = null) }
        // A failed patrol-store clear does not stop the close.
        runCatching { patrolStore.clear(accountId()) }
        disarmSos()
        _state.update {
            it.copy(sos = it.sos.copy(step = SosStep.Ready))
        }
        if (remembered) {
            _state.update {
                // The session stays busy as ClockOutPending until sendClockOut reports back.
                it.withoutDutyWork().copy(
                    session = pending,
                    assignedShift = null,
                    statusMessage = "Salida sin confirmar. Ya no compartes tu ubicaci\u00f3n.",
                    errorMessage = null,
                    busy = true,
                )
            }
            sendClockOut(pending)
        } else {
            _state.update { it.clockOutSaveFailed(pending) }
        }
        // The owner is captured now, so the background clear acts on this account even if the
        // profile changes before it runs.
        val owner = accountId()
        viewModelScope.launch(Dispatchers.IO) {
            enterDutyEvents.clear(owner)
        }
    }

    /** Clears the notifications of resident SOS alerts the central has closed and reports it. */
    fun closedResidentSos(closed: List<ResidentSosAlert>) {
        closed.forEach { alert ->
            val manager = getApplication<Application>().getSystemService(NotificationManager::class.java)
            // This cancels only a notification whose id is the hash of this same "resident-sos:"
            // key.
            manager?.cancel("resident-sos:${alert.dispatchId}".hashCode())
        }
        if (closed.isNotEmpty()) _state.update {
            it.copy(statusMessage = when (closed.size) {
                0 -> null
                1 -> closed.single().let { close ->
                    "SOS de residente \u00b7 ${close.place}: la central lo cerr\u00f3."
                }
                else -> "La central cerr\u00f3 ${closed.size} SOS de residentes."
            } ?: it.statusMessage)
        }
    }

}
