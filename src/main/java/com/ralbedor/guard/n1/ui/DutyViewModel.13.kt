package com.ralbedor.guard.n1.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.internal.mlkit_vision_common.zzka
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.outbox.CheckpointOutboxItem
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.CheckpointCompleteResult
import com.ralbedor.guard.n1.patrol.GpsMarkPlan
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.session.GuardProfile
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DutyViewModel(application: Application) : AndroidViewModel(application) {

    private val credentials = GuardCredentialStore(application)

    private val outbox = CheckpointOutboxRepository(
        application.guardN1Database(),
    )

    private val _state = MutableStateFlow(DutyUiState())

    /**
     * Stores the checkpoint in the outbox, queues the close row when the round is
     * [PatrolSessionState.Closing], binds the server run id and publishes the new round state.
     */
    suspend fun persistQueuedCheckpoint(
        session: PatrolSession,
        route: PatrolRoute,
        item: CheckpointOutboxItem,
        okMessage: String?,
    ) {
        val itemWithShift = item.copy(heldForShiftId = session.heldForShiftId)
        val inserted = outbox.enqueue(itemWithShift)
        // The pilot counter moves only when enqueue returns true.
        if (inserted) countForPilot("events_checkpoint")
        // For a Closing round the close row is queued after the checkpoint row; if the session has
        // no completion time, the current time is used.
        if (session.state == PatrolSessionState.Closing) {
            outbox.enqueueClose(
                clientRunId = session.id,
                serverRunId = session.serverRunId,
                userId = accountId(),
                completedAtEpochMs = session.completedAtEpochMs
                    ?: System.currentTimeMillis(),
                false,
            )
        }
        // Binding happens only once the server run id is known; a null id skips it.
        session.serverRunId?.let { serverRunId ->
            outbox.bindRunId(session.id, serverRunId, accountId())
        }
        _state.update {
            // A null okMessage clears any earlier patrol error.
            it.copy(
                statusMessage = null,
                patrolError = okMessage,
                patrol = session,
                routeOnDevice = route,
                scanPhotoRequest = null,
            )
        }
        // Sending starts only after every outbox row for this step is written.
        sendQueued(true)
    }

    suspend fun queueGpsMark(
        checkpoint: Checkpoint,
        plan: GpsMarkPlan,
        networkQuality: String,
        photoUri: String?,
    ) {
        val route = ownedRoute()
        val session = _state.value.patrol
        if (route == null || session == null) {
            _state.update { it.copy(patrolError = "No hay ronda activa") }
            return
        }
        when (
            val result = zzka.completeCheckpoint(
                session,
                route,
                checkpoint.id,
                System.currentTimeMillis(),
            )
        ) {
            is CheckpointCompleteResult.Err -> {
                // On Err the patrol state is left as it was, and only the reason is shown.
                _state.update { it.copy(patrolError = result.reason) }
            }
            is CheckpointCompleteResult.Ok -> {
                // Position fields are only known when the plan carries a fix.
                val fix = plan as? GpsMarkPlan.WithFix
                // A fresh id is made for each mark, so two marks never share an outbox id.
                val checkpointEventId = UUID.randomUUID().toString()
                // Passes result.session, the round as advanced by completeCheckpoint, not the
                // session read before the call, so the stored row and the published state match.
                persistQueuedCheckpoint(
                    session = result.session,
                    route = route,
                    item = CheckpointOutboxItem(
                        id = checkpointEventId,
                        serverRunId = result.session.serverRunId,
                        clientRunId = result.session.id,
                        checkpointId = checkpoint.id,
                        lat = fix?.lat,
                        lng = fix?.lng,
                        photoPath = photoUri,
                        occurredAtEpochMs = System.currentTimeMillis(),
                        userId = accountId(),
                        submitKind = networkQuality,
                        accuracyM = fix?.accuracyM,
                        occurredAtDevice = fix?.recordedAtEpochMs,
                    ),
                    okMessage = null,
                )
            }
        }
    }

    fun queueOnDuty(shiftId: String, onReady: suspend () -> Unit) {
        // Nothing is launched when requireDuty returns null.
        requireDuty(shiftId) ?: return
        viewModelScope.launch {
            onReady()
        }
    }

    fun postEnterDuty(record: EnterDutyRecord) {
        // Profile, site and session are read before launch, so the job uses the values from the
        // time of the call.
        val profile: GuardProfile? = credentials.profile.value
        val site = _state.value.site
        val clocked = _state.value.session
        viewModelScope.launch {
            when (
                val result = postEnterDutyJob(
                    record = record,
                    profile = profile,
                    clocked = clocked,
                    site = site,
                )
            ) {
                is EnterDutyPostResult.Applied ->
                    _state.update { it.copy(session = result.session, patrol = result.patrol) }
                EnterDutyPostResult.RoundFull ->
                    _state.update { it.copy(statusMessage = "Ronda completa") }
                EnterDutyPostResult.InvalidTransition ->
                    _state.update { it.copy(statusMessage = "No se pudo registrar el punto") }
                EnterDutyPostResult.QueueFailed ->
                    _state.update { it.copy(statusMessage = "No se pudo guardar en dispositivo") }
            }
        }
    }

    /** Publishes a resumed round unless a patrol is already shown. */
    fun publishResumedRound(
        patrolSession: PatrolSession?,
        route: PatrolRoute?,
    ) {
        _state.update {
            // A patrol already on screen wins. The status message changes only when a route is
            // given; otherwise the old message stays.
            if (it.patrol != null) it
            else it.copy(
                patrol = patrolSession,
                routeOnDevice = route,
                statusMessage = route?.let { r -> "Ronda retomada: ${r.name}" }
                    ?: it.statusMessage,
            )
        }
    }

    fun refreshFence(location: GeoPoint?) {
        _state.update {
            it.copy(
                fenceState = updatedFenceLabel(it, location),
                fenceIsInside = it.site?.geofence?.let { gf ->
                    location?.let { gf.contains(it) }
                },
                lastLocation = location,
            )
        }
    }

    fun refreshHeldUnsent() {
        val user = accountId()
        // Only a ClockInUnconfirmed session supplies a shift id; any other session passes null.
        val duty = _state.value.session as? DutySession.ClockInUnconfirmed
        viewModelScope.launch {
            val n = refreshHeldUnsentJob(
                userId = user,
                unconfirmedShiftId = duty?.shiftId,
            )
            _state.update { it.copy(heldUnsentCount = n) }
            // Sending is triggered only when held rows remain.
            if (n > 0) sendQueued(true)
        }
    }

}
