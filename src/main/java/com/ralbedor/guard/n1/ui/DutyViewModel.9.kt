package com.ralbedor.guard.n1.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.AssignedShiftRules
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.outbox.MediaOutboxDao_Impl
import com.ralbedor.guard.n1.outbox.MediaOutboxEntity
import com.ralbedor.guard.n1.session.GuardCredentialStore
import io.sentry.JsonObjectSerializer
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class DutyViewModel(app: Application) : AndroidViewModel(app) {

    /** The shift list of the last server answer, compared against each poll. */
    @Volatile
    var lastShiftsAnswer: List<*>? = null

    private val _state = MutableStateFlow(DutyUiState())
    val state: StateFlow<DutyUiState> = _state.asStateFlow()

    val mediaOutbox: JsonObjectSerializer = JsonObjectSerializer(app)
    val credentials: GuardCredentialStore = GuardCredentialStore(app)

    /** Polls the guard's own shifts while off duty and idle, and reloads the session site
     *  when the answer or a due shift calls for it. */
    private suspend fun pollShifts() {
        // The profile is taken before the call so stillSignedIn can compare against it afterwards.
        val prof = credentials.profile.value ?: return
        val current = _state.value
        if (current.phase != ShiftPhase.OffDuty || current.busy || current.siteLoading) return
        val result = withContext(Dispatchers.IO) { pollShiftsRemote() }
        if (result !is ApiResult.Ok) return
        if (!stillSignedIn(prof)) return
        // Skipped when the situation changed while the poll ran.
        val now = _state.value
        // The state is checked again because it may have changed while the request ran on the IO
        // dispatcher.
        if (now.phase != ShiftPhase.OffDuty || now.busy || now.siteLoading) return

        // Reload when the shifts were not read from the server, the answer changed,
        // or a shift is due to enter while none is assigned.
        val force = now.shiftsRead != ShiftsRead.Server ||
            result.value != lastShiftsAnswer ||
            (now.assignedShift == null &&
                AssignedShiftRules.toEnter(
                    now.myShifts, OffsetDateTime.now(), now.finishedShiftIds,
                ) != null)
        if (force) loadSessionSite(prof)
    }

    /** Builds a durable outbox row for a fresh photo and stores it.
     *  Throws when no account is given or the photo file is missing. */
    private suspend fun queuePhoto(photo: CapturedPhoto, kind: String, sessionKey: String, accountId: String) {
        // Falls back to the photo's own bytes when the encoder reported no size.
        val fileSize = if (photo.sizeBytes > 0L) {
            // A size of zero or less makes the whole file be read into memory just to measure it.
            photo.sizeBytes
        } else {
            PhotoStore(getApplication<Application>()).read(photo).size.toLong()
        }
        val item = MediaOutboxEntity(
            id = UUID.randomUUID().toString(),
            accountId = accountId,
            kind = kind,
            localPath = photo.path,
            capturedTimeEpochMs = photo.capturedTimeEpochMs,
            sha256 = photo.sha256,
            sizeBytes = fileSize,
            queuedEpochMs = System.currentTimeMillis(),
            sessionKey = sessionKey,
        )
        // These checks run before the insert, so a failing one stores nothing and the exception
        // reaches the caller.
        require(accountId.isNotBlank()) { "media outbox rows require an account" }
        require(File(photo.path).isFile) { "media file does not exist" }
        (mediaOutbox.jsonReflectionObjectSerializer as MediaOutboxDao_Impl).insertIgnore(item)
    }

    /** Reads the reviewer's verdict on the pending override request and moves the
     *  override state accordingly. A request that is no longer known ends the attempt
     *  with a notice. */
    private suspend fun readOverrideDecision() {
        // This does nothing unless a request is waiting.
        val pending = (_state.value.overrideAsk as? OverrideAsk.Waiting) ?: return
        val prof = credentials.profile.value
        val outcome = withContext(Dispatchers.IO) { readOverrideDecisionReply(pending) }
        // A sign-out or account change during the call discards the reply.
        if (!stillSignedIn(prof)) return

        // A newer request id would mean a different, fresher process; only
        // this one's answer may influence the screen.
        val current = _state.value.overrideAsk as? OverrideAsk.Waiting ?: return
        // The answer is discarded when a different request id is now waiting.
        if (current.requestId != pending.requestId) return

        val next = when (outcome) {
            is ApiResult.Ok -> {
                val dto = outcome.value
                when (dto.status) {
                    "pending" -> pending
                    "rejected" -> OverrideAsk.Rejected(dto.reviewNote ?: "")
                    "approved" -> {
                        val note = (dto.reviewNote ?: "").trim()
                        // The kind is split on underscores, so "face_match" yields ["face",
                        // "match"] and counts as a face override. "faceid" does not.
                        val kindTerms = (dto.kind ?: "").split('_')
                        val isFace = "face" in kindTerms
                        OverrideAsk.Approved(
                            requestId = pending.requestId,
                            justification = note,
                            isFaceOverride = isFace,
                        )
                    }
                    // Unknown status: the request no longer counts as valid.
                    else -> null
                }
            }
            is ApiResult.Err ->
                // 404: the request is gone. Any other error keeps the guard waiting.
                if (outcome.status == 404) {
                    null
                } else {
                    pending
                }
        }
        // "pending" and non-404 errors return the same pending instance, so the state is not
        // written at all.
        if (next != pending) {
            when (next) {
                null -> {
                    // The attempt to enter duty ends; the notice tells the guard how to retry.
                    forgetEnterDuty()
                    _state.update {
                        it.copy(
                            notice = "Tu solicitud ya no es válida. Toca «Empezar turno» para intentarlo otra vez.",
                            overrideAsk = null,
                        )
                    }
                }
                is OverrideAsk.Rejected -> {
                    // A rejection also drops the enter-duty attempt, but the Rejected state stays
                    // for display and any old notice is cleared.
                    forgetEnterDuty()
                    _state.update { it.copy(notice = null, overrideAsk = next) }
                }
                else -> _state.update { it.copy(notice = null, overrideAsk = next) }
            }
        }
    }

    /** Reads whether central acknowledged or closed the last delivered SOS. A lasting
     *  error (not a timeout, rate limit, server or transport failure) marks the central
     *  status as unreadable. */
    private suspend fun readSosCentral() {
        val sent = _state.value.sos.last
        // Only a delivered SOS that central has not closed is polled. Once closed, polling stops.
        val id = if (sent != null &&
            (sent.delivery == SosDelivery.Received || sent.delivery == SosDelivery.DeliveredFromQueue) &&
            sent.central?.closed == null
        ) {
            sent.serverId
        } else {
            null
        }
        if (id == null) return
        val prof = credentials.profile.value
        val reply = withContext(Dispatchers.IO) { readSosCentralReply(id) }
        if (!stillSignedIn(prof)) return

        _state.update { current ->
            val sos = when (reply) {
                is ApiResult.Ok -> {
                    val answer = reply.value
                    val last = current.sos.last
                    // The reply is applied only if the current SOS still has the incidentId the
                    // server answered for. A replaced or id-less SOS drops the reply.
                    if (last != null && last.serverId != null && last.serverId == answer.incidentId) {
                        // A missing stamp falls back to the earlier value, so a later reply never
                        // clears an acknowledgement or closing once seen.
                        val acknowledged = stamp(answer.acknowledgedBy, answer.acknowledgedAt)
                            ?: last.central?.acknowledged
                        val closed = stamp(answer.closedBy, answer.closedAt)
                            ?: last.central?.closed
                        current.sos.copy(
                            last = last.copy(central = SosCentral(acknowledged, closed), centralUnreadable = false),
                        )
                    } else {
                        current.sos
                    }
                }
                is ApiResult.Err -> {
                    val status = reply.status
                    val last = current.sos.last
                    // Only lasting errors mark the status unreadable. 401, -1 (transport), 408,
                    // 429 and any 5xx leave the SOS as it was, and so does a change of SOS during
                    // the call.
                    if (last != null && last.serverId == id && status != 401 && status != -1 &&
                        status != 408 && status != 429 && status !in 500..599
                    ) {
                        current.sos.copy(last = last.copy(centralUnreadable = true))
                    } else {
                        current.sos
                    }
                }
            }
            current.copy(sos = sos)
        }
    }
}
