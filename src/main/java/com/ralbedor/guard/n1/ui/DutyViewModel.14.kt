package com.ralbedor.guard.n1.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.FaceEnrollWire
import com.ralbedor.guard.n1.api.FaceLivenessWire
import com.ralbedor.guard.n1.api.FaceProofWire
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.duty.workingShift
import com.ralbedor.guard.n1.face.FaceAttachment
import com.ralbedor.guard.n1.face.FaceAttachmentStore
import com.ralbedor.guard.n1.face.FacePayload
import com.ralbedor.guard.n1.patrol.PointVerdict
import java.util.Base64
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DutyViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(DutyUiState())
    val state: StateFlow<DutyUiState> = _state.asStateFlow()
    private val pendingClockOuts = PendingClockOutStore(application)
    private val enterDutyEvents = EnterDutyClientEventStore(application)
    private val faceAttachments = FaceAttachmentStore(application)

    /**
     * Pulls the server's view of the current patrol run and stores, per checkpoint,
     * the verdict and the out-of-range distance. Points that only now became out of
     * range produce a notice for the guard.
     */
    suspend fun refreshPointVerdicts() {
        val session = _state.value.patrol ?: return
        // With no known server run id and none learned, nothing is refreshed.
        val serverRunId = session.serverRunId ?: learnServerRun(session.id) ?: return
        val sessionId = session.id
        val result = withContext(Dispatchers.IO) { api.patrolRun(serverRunId) }
        // The patrol can change while the request runs, so a result for a run that is no longer
        // current is dropped.
        if (result is ApiResult.Ok && _state.value.patrol?.id == sessionId) {
            val verdicts = result.value.events.associate { event ->
                event.checkpointId to when {
                    event.outcome == "skipped" -> PointVerdict.Skipped
                    event.outcome == "no_fix" -> PointVerdict.NoFix
                    event.outOfRange -> PointVerdict.OutOfRange
                    event.locationStatus == "no_fix" -> PointVerdict.NoFix
                    else -> PointVerdict.InRange
                }
            }
            // Only real out-of-range distances of points that were not skipped.
            val distances = result.value.events.mapNotNull { event ->
                event.distanceM
                    ?.takeIf { event.outOfRange && event.outcome != "skipped" && it >= 0.0 }
                    ?.let { event.checkpointId to it }
            }.toMap()
            // Computed inside update so "newly" is judged against the verdicts stored at the
            // moment of writing.
            _state.update { state ->
                val newlyOutOfRange = verdicts.filter { (id, verdict) ->
                    verdict == PointVerdict.OutOfRange && state.pointVerdicts[id] != PointVerdict.OutOfRange
                }.keys
                // If several points became out of range together, only the last one in route order
                // gets the notice. If none did, the previous notice is kept.
                val checkpoint = state.route?.checkpoints?.lastOrNull { it.id in newlyOutOfRange }
                val notice = checkpoint?.let {
                    // The distance is rounded to whole metres, e.g. 12.6 becomes "13 m".
                    val distanceText = distances[it.id]?.let { distance ->
                        "Fuera de rango (${distance.roundToInt()} m del punto)"
                    } ?: "Fuera de rango"
                    "\u00ab${it.name}\u00bb: $distanceText, seg\u00fan el servidor. Tu supervisor lo ver\u00e1 as\u00ed."
                } ?: state.pointNotice
                state.copy(pointVerdicts = verdicts, pointDistances = distances, pointNotice = notice)
            }
        }
    }

    fun refreshPorter() {
        viewModelScope.launch { loadPorterEntries() }
    }

    suspend fun registerResidentEntry(residentId: String, visitorName: String, note: String): Boolean {
        if (requireDuty("registrar una entrada") == null) return false
        val queued = withContext(Dispatchers.IO) { enqueueResidentEntry(residentId, visitorName, note) }
        if (queued) sendQueued(true)
        return queued
    }

    fun rememberClockOut(pending: DutySession.ClockOutPending): Boolean {
        val accountId = accountId()
        // A blank account id saves nothing and returns false.
        val out = if (accountId.isBlank()) {
            null
        } else {
            PendingClockOut(accountId, pending.siteId, pending.serverSessionId, pending.actedAt)
        } ?: return false
        return runCatching { pendingClockOuts.save(out) }.isSuccess
    }

    /** Saves the record and reads it back to make sure it was really stored. */
    fun rememberEnterDuty(record: EnterDutyRecord): Boolean =
        runCatching {
            enterDutyEvents.save(record)
            // False if reading back throws or finds a different event id for the account.
            enterDutyEvents.read(record.accountId)?.clientEventId == record.clientEventId
        }.getOrDefault(false)

    /**
     * Replaces the account's stored face attachments with the one for this record.
     * With no face payload the old attachments are only removed.
     */
    fun rememberFace(record: EnterDutyRecord, payload: FacePayload): Boolean {
        val attachment = when (payload) {
            FacePayload.None -> null
            is FacePayload.Proof -> {
                val proof = payload.proof
                // Landmarks keep one decimal, e.g. 12.34 becomes 12.3. The passive score is
                // clamped to 0..1 and kept to four decimals, e.g. 0.123456 becomes 0.1235.
                val scale = 10.0.pow(1)
                val proofWire = FaceProofWire(
                    Base64.getEncoder().encodeToString(proof.jpeg),
                    proof.landmarks.map { point ->
                        listOf(
                            (Math.round(point.x * scale) / scale).toFloat(),
                            (Math.round(point.y * scale) / scale).toFloat(),
                        )
                    },
                    FaceLivenessWire(
                        proof.gesture.wire,
                        Math.round(proof.passiveScore.coerceIn(0.0, 1.0) * 10000) / 10000.0,
                        proof.passiveFrames,
                    ),
                    proof.capturedAt.toString(),
                )
                val enrollWire = payload.enroll?.let { FaceEnrollWire(it.acceptedAt.toString()) }
                FaceAttachment(proofWire, enrollWire)
            }
            is FacePayload.Unavailable -> FaceAttachment(null, null, payload.why.wire)
        }
        val store = faceAttachments
        val dir = store.dir
        val accountId = record.accountId
        val clientEventId = record.clientEventId
        return runCatching {
            val file = store.fileFor(accountId, clientEventId)
            // Every attachment of the account is deleted first, including those of older events,
            // so at most one remains. If the write then fails, the result is false and the old
            // ones are already gone.
            dir.listFiles { candidate -> store.isFor(candidate, accountId) }.orEmpty().forEach { it.delete() }
            // FacePayload.None ends here and still returns true.
            if (attachment != null) {
                dir.mkdirs()
                store.sealed.write(
                    file,
                    store.json.encodeToString(FaceAttachment.serializer(), attachment).encodeToByteArray(),
                )
            }
            true
        }.getOrDefault(false)
    }

    /** Returns the guard's own shift, or shows why the action is not allowed. */
    fun requireDuty(action: String): WorkingShift? {
        val shift = ownedDuty()
        if (shift == null) {
            _state.update { state ->
                state.copy(
                    error = if (state.session.workingShift() != null) {
                        "Este turno es de otro edificio"
                    } else {
                        "Debes estar en servicio para " + action
                    },
                )
            }
        }
        return shift
    }
}
