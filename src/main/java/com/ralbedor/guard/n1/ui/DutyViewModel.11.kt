package com.ralbedor.guard.n1.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.internal.mlkit_vision_common.zzjf
import com.google.android.gms.internal.mlkit_vision_common.zzka
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.location.DutyLocationFeed
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.outbox.CheckpointOutboxItem
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.CheckpointCompleteResult
import com.ralbedor.guard.n1.patrol.CheckpointQr
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.porter.HouseholdChange
import com.ralbedor.guard.n1.porter.HouseholdEdit
import com.ralbedor.guard.n1.porter.PorterSyncStage
import io.sentry.JsonObjectWriter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the guard's duty screen: shift, patrol checkpoints, household edits and SOS.
 */
class DutyViewModel(application: Application) : AndroidViewModel(application) {

    val _state = MutableStateFlow(DutyUiState())

    val state: StateFlow<DutyUiState> = _state.asStateFlow()

    /** SOS armed by the guard and awaiting confirmation; cleared when SOS is disarmed. */
    var armedSos: ArmedSos? = null

    /** True while a restored shift has not yet been confirmed. */
    var restoredUnconfirmed = false

    /** Countdown expiry job; cancelled when SOS is disarmed. */
    var sosExpireJob: Job? = null

    /** Pending SOS confirmation state; cleared when SOS is disarmed. */
    val sosConfirmationGate: JsonObjectWriter = JsonObjectWriter()

    /**
     * Completes a checkpoint on the live patrol locally and queues it for the
     * backend. When [viaNfc] is true the card uid is recorded instead of the
     * QR payload.
     */
    suspend fun completeLocalCheckpoint(
        scanned: String,
        viaNfc: Boolean,
        photoRef: String?,
        resolvedCheckpoint: Checkpoint?,
        capturedPhoto: CapturedPhoto?,
    ) {
        val route = ownedRoute()
        val session = _state.value.patrol
        if (route == null || session == null) {
            _state.update { it.copy(error = "No hay ronda activa") }
            // No outbox item will reference the captured photo, so it is discarded.
            capturedPhoto?.let { discardIncidentPhoto(it) }
            return
        }
        // Prefer the resolved checkpoint's id; otherwise use the scanned text.
        val checkpointId = resolvedCheckpoint?.id ?: scanned
        val result = zzka.completeCheckpoint(
            session,
            route,
            checkpointId,
            System.currentTimeMillis(),
        )
        // A rejected completion shows its reason and queues nothing.
        if (result is CheckpointCompleteResult.Err) {
            _state.update { it.copy(error = result.reason) }
            capturedPhoto?.let { discardIncidentPhoto(it) }
            return
        }
        // Anything other than Err is expected to be Ok here; the cast throws otherwise.
        val ok = result as CheckpointCompleteResult.Ok
        // Location fix from the last two minutes, else null.
        val newest = DutyLocationFeed.newest
        // 120_000_000_000 ns is 120 s on the boot-time clock, which wall-clock changes do not
        // shift, so the fix's age is measured against the same clock as the feed.
        val location = DutyLocationFeed.recent(
            SystemClock.elapsedRealtimeNanos(),
            120_000_000_000L,
        )
        val item = CheckpointOutboxItem(
            id = UUID.randomUUID().toString(),
            serverRunId = ok.session.serverRunId,
            runSessionId = ok.session.id,
            checkpointId = ok.checkpoint.id,
            // A QR scan keeps the scanned payload only when it signs for this
            // checkpoint; otherwise the checkpoint's own payload is used.
            qrPayload = if (viaNfc) null else scanned.trim()
                .takeIf {
                    // The payload is trimmed before the check, so surrounding whitespace from the
                    // scanner does not stop a match.
                    CheckpointQr.signedCheckpointId(it) == ok.checkpoint.id
                } ?: ok.checkpoint.qrPayload,
            nfcUid = if (viaNfc) {
                ok.checkpoint.nfcUid ?: scanned
            } else {
                null
            },
            originalLatitude = location?.latitude,
            originalLongitude = location?.longitude,
            photoRef = photoRef,
            completedAt = System.currentTimeMillis(),
            ownerAccountId = accountId(),
        ).let { candidate ->
            if (viaNfc && candidate.nfcUid == null) {
                candidate.copy(nfcUid = ok.checkpoint.nfcUid ?: scanned)
            } else {
                candidate
            }
        }
        // No photo counts as persisted, so the warning below appears only when a captured photo
        // failed to save; the checkpoint is queued either way.
        val photoPersisted = capturedPhoto?.let { photo ->
            withContext(Dispatchers.IO) {
                photoSavedBlock(photo, item, route)
            }
        } ?: true
        val warning = if (capturedPhoto != null && !photoPersisted) {
            "La foto no se pudo guardar; el punto se registró sin foto."
        } else {
            null
        }
        // Queues with the session returned by the completion rather than the one read before the
        // scan.
        persistQueuedCheckpoint(
            ok.session,
            route,
            item,
            warning,
        )
    }

    /** Marks the in-progress patrol run as closing and finishes it in the background. */
    fun completePatrolRun() {
        _state.update { it.copy(patrol = null) }
        val session = _state.value.patrol
            ?.takeIf { it.state == PatrolSessionState.InProgress }
            ?: return
        val route = ownedRoute() ?: return
        val closing = if (session.state == PatrolSessionState.InProgress) {
            session.copy(
                state = PatrolSessionState.Closing,
                endedAt = System.currentTimeMillis(),
                pointsLeft = session.pointsLeft(route),
            )
        } else {
            session
        }
        viewModelScope.launch {
            completePatrolRunBlock(closing)
        }
    }

    /**
     * Re-announces the active shift after a restore while it is still unconfirmed.
     * No-op when the flag is clear, the screen is busy or no shift is active.
     */
    suspend fun confirmRestoredShift() {
        if (!restoredUnconfirmed || _state.value.busy) return
        if (_state.value.session !is DutySession.Active) return
        val record = withContext(Dispatchers.IO) {
            confirmRestoredShiftRecord()
        }
        // A record carrying an overrideReason is not re-announced.
        if (record?.overrideReason == null && record != null) {
            postEnterDuty(record)
        }
    }

    /** Runs the pilot count for [note] on the IO dispatcher. */
    fun countForPilot(note: String) {
        val application: Application = getApplication()
        viewModelScope.launch(Dispatchers.IO) {
            countForPilotBlock(application, note)
        }
    }

    /** Cancels the SOS countdown and clears the armed confirmation. */
    fun disarmSos() {
        // Cancel before clearing the fields so a pending expiry cannot fire against a disarmed
        // SOS.
        sosExpireJob?.cancel()
        sosExpireJob = null
        sosConfirmationGate.jsonWriter = null
        sosConfirmationGate.jsonObjectSerializer = null
        armedSos = null
    }

    fun discardIncidentPhoto(photo: CapturedPhoto) {
        viewModelScope.launch(Dispatchers.IO) {
            discardIncidentPhotoBlock(photo)
        }
    }

    /** Queues a household correction for the current shift; returns its id, or null when off duty. */
    suspend fun editHousehold(change: HouseholdChange): String? {
        // Off duty, nothing is queued and null is returned.
        val session = requireDuty("corregir un depto") ?: return null
        val id = UUID.randomUUID().toString()
        // A new edit starts at the Local sync stage with its last two fields empty.
        val edit = HouseholdEdit(
            id,
            session.siteId,
            change.unitId,
            change.op,
            change.itemRef,
            change.fields,
            change.previous,
            System.currentTimeMillis(),
            PorterSyncStage.Local,
            null,
            null,
        )
        withContext(Dispatchers.IO) {
            editHouseholdBlock(edit)
        }
        // Runs only after the IO write has returned, so this send can already pick up the new
        // edit.
        sendQueued(false)
        return id
    }

    /**
     * Leaves duty after the server closed the shift: stops the duty services,
     * clears the local shift state and shows a notice.
     */
    fun endShiftClosedByServer() {
        // Only an active shift is ended, so repeated server notices after the first do nothing.
        if (_state.value.session !is DutySession.Active) return
        val wasActive = DutyLocationService.runningNow
        zzjf.stop(getApplication<Application>())
        // Read here, before forgetEnterDuty runs, rather than inside the background block.
        val owner = accountId()
        viewModelScope.launch(Dispatchers.IO) {
            endShiftClosedByServerBlock(owner)
        }
        forgetEnterDuty()
        restoredUnconfirmed = false
        // Stops any running SOS countdown so it cannot outlive the shift.
        disarmSos()
        _state.update {
            it.copy(
                session = DutySession.Idle,
                notice = "Esa entrada ya se cerró.",
                error = null,
                sos = it.sos.copy(step = SosStep.Ready),
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            endShiftClosedByServerBlock3()
        }
        viewModelScope.launch(Dispatchers.IO) {
            endShiftClosedByServerBlock4()
        }
    }
}
