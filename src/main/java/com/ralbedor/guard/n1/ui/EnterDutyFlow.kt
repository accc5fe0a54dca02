package com.ralbedor.guard.n1.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ApiResult.Err
import com.ralbedor.guard.n1.api.ApiResult.Ok
import com.ralbedor.guard.n1.api.ClockInResponse
import com.ralbedor.guard.n1.duty.AssignedShiftRules
import com.ralbedor.guard.n1.duty.ClockInWindow
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.face.FaceRefusal
import com.ralbedor.guard.n1.outbox.UnsentDutyWork
import com.ralbedor.guard.n1.session.CredentialClockInGate.Blocked
import com.ralbedor.guard.n1.session.clockInGate
import com.ralbedor.guard.n1.time.ChileTime
import java.time.OffsetDateTime
import java.time.ZoneId

// Statuses after which the server may still have recorded the clock-in.
internal val NO_ANSWER_YET = setOf(401, 408, 429)
/**
 * These are matched anywhere in the server message, not as the whole message.
 */
internal val SESSION_INACTIVE = Regex("session_inactive")
internal val SHIFT_ENDED = Regex("shift_ended")

internal val OVERRIDE_REJECTED = Regex("override_rejected")
internal val OVERRIDE_UNUSABLE = Regex("override_(not_found|consumed|superseded)")

internal val REFUSED_RULE = Regex("outside_geofence|outside_clock_in_window")

/**
 * Returns null when nothing is held. For example, 1 round, 2 incidents, no logbook entries and 1
 * ack give "la ronda, 2 incidentes y 1 recibo de la orden".
 */
internal fun heldWorkUnsent(unsent: UnsentDutyWork, writingShift: Boolean): String? {
    fun count(
        count: Int,
        singular: String,
        plural: String,
    ): String? =
        when (count) {
            0 -> null
            1 -> "1 $singular"
            else -> "$count $plural"
        }

    val parts = listOfNotNull(
        when (unsent.rounds) {
            0 -> null
            // A single round is named as "la ronda", not counted.
            1 -> "la ronda"
            else -> "${unsent.rounds} rondas"
        },
        count(unsent.incidents, singular = "incidente", plural = "incidentes"),
        count(unsent.logbook, singular = "registro del libro", plural = "registros del libro"),
        count(unsent.acks, singular = "recibo de la orden", plural = "recibos de la orden"),
    )
    if (parts.isEmpty()) return null
    val list =
        when (parts.size) {
            1 -> parts.single()
            else -> parts.dropLast(1).joinToString(", ") + " y " + parts.last()
        }
    val onward = if (writingShift) " Se envía si se confirma tu entrada a ese turno." else ""
    return "Guardado en el teléfono, sin enviar: $list.$onward Si algo urge, escribe a la central."
}

@Composable
internal fun EnterDutySteps(
    modifier: Modifier,
    faceMandatory: Boolean,
    gps: Boolean,
) {
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The end-step labels show only with GPS. The face step is drawn highlighted when it is
        // mandatory.
        EnterDutyStep(label = if (gps) "GPS" else null, icon = R.drawable.ic_location_on, tint = ink)
        EnterDutyStepArrow(tint = ink)
        if (faceMandatory) {
            EnterDutyStepNow()
        } else {
            EnterDutyStep(label = "Rostro", icon = R.drawable.ic_visibility, tint = ink)
        }
        EnterDutyStepArrow(tint = ink)
        EnterDutyStep(label = if (gps) "Listo" else null, icon = R.drawable.ic_check, tint = ink)
    }
}

@Composable
private fun EnterDutyStep(
    label: String?,
    @DrawableRes icon: Int,
    tint: Color,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.xs),
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.iconSmall),
            tint = tint,
        )
        label?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.labelMedium,
                color = tint,
            )
        }
    }
}

@Composable
private fun EnterDutyStepNow() {
    val chrome = colors(Tone.Accent)
    Row(
        modifier =
            Modifier
                .clip(CircleShape)
                .background(chrome.container)
                .padding(horizontal = GuardSpace.md, vertical = GuardSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.xs),
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_visibility),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.iconSmall),
            tint = chrome.onContainer,
        )
        Text(
            text = "Rostro",
            style = MaterialTheme.typography.labelLarge,
            color = chrome.onContainer,
        )
    }
}

@Composable
private fun EnterDutyStepArrow(tint: Color) {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_forward),
        contentDescription = null,
        modifier = Modifier.size(GuardSize.iconSmall),
        tint = tint.copy(alpha = 0.6f),
    )
}

internal fun DutyUiState.canBeginEnterDuty(now: OffsetDateTime): Boolean {
    if (busy || locating || siteLoading || askInFlight) return false
    if (phase != ShiftPhase.OffDuty) return false

    val shift = assignedShift ?: return false

    val window = ClockInWindow.of(shift, now)
    val inReach = window is ClockInWindow.Open
    // An approved override only lets the guard in before the window opens, never after it closes.
    val waiverLive = overrideAsk is OverrideAsk.Approved && window is ClockInWindow.Before
    if (!inReach && !waiverLive) return false

    // The site must be the shift's own and carry a geofence.
    site?.takeIf { it.id == shift.siteId }?.geofence ?: return false
    val card = credentialCard
    // With no credential card there is no gate, so it cannot block.
    val credentialGate = if (card == null) null else clockInGate(card)
    if (credentialGate is Blocked) return false

    return true
}

internal fun DutyUiState.canTapEnterDuty(now: OffsetDateTime): Boolean {
    // A clock-in already sent but unconfirmed can be tapped again without the shift, window or
    // site checks. siteLoading does not block this retry.
    val inkRead = session is DutySession.ClockInUnconfirmed && !busy && !locating
    return if (inkRead) {
        true
    } else {
        !busy && !locating && !siteLoading && session is DutySession.Idle && canBeginEnterDuty(now)
    }
}

/**
 * An existing override reason is kept, and only a missing one gets the default.
 */
internal fun EnterDutyRecord.asPendingRequest(requestId: String): EnterDutyRecord =
    copy(
        overrideReason = overrideReason ?: "Rostro nuevo",
        overrideRequestId = requestId,
    )

internal fun confirmedEnterDutyStatus(
    clockInAt: OffsetDateTime,
    late: Boolean = false,
    zone: ZoneId = ChileTime.ZONE,
): String {
    // The time is shown in the given zone, not in the offset that clockInAt carries.
    val hhmm = clockInAt.atZoneSameInstant(zone).format(ChileTime.HH_MM)
    return "En servicio · entrada confirmada $hhmm" + if (late) " · tardía" else ""
}

internal fun interpretEnterDutyReply(
    result: ApiResult<ClockInResponse>,
    record: EnterDutyRecord,
): EnterDutyReply =
    when (result) {
        is Ok -> {
            val r = result.value
            // A blank id falls back to the session id.
            val sessionId = r.id?.trim()?.takeIf { it.isNotEmpty() } ?: r.sessionId.trim()
            val requestId = r.requestId?.trim().orEmpty()
            // With no session id, a pending status and a request id together mean the override is
            // awaiting approval. Any other reply without a session id is treated as a server
            // fault.
            if (sessionId.isEmpty() && r.status == "pending" && requestId.isNotEmpty()) {
                EnterDutyReply.OverridePending(requestId)
            } else if (sessionId.isEmpty()) {
                EnterDutyReply.Rejected(
                    GuardErrorText.sentence(
                        GuardOp.ClockIn,
                        status = 500,
                        message = "missing_session",
                    ),
                )
            } else {
                EnterDutyReply.Confirmed(
                    sessionId = sessionId,
                    clockInAt = r.clockInAt?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
                    late = r.late,
                    overrideUsed = r.overrideUsed == true,
                )
            }
        }
        is Err -> {
            // A missing attempt count is reported as zero attempts left.
            val faceAttempts = result.attemptsLeft ?: 0
            val faceFailure =
                when (result.code) {
                    "face_mismatch" -> FaceRefusal.Mismatch(faceAttempts)
                    "face_liveness_failed" -> FaceRefusal.LivenessFailed(faceAttempts)
                    "face_attempts_exhausted" -> FaceRefusal.Exhausted
                    "face_not_enrolled" -> FaceRefusal.NotEnrolled
                    "face_replay" -> FaceRefusal.Replay
                    "invalid_face_proof" -> FaceRefusal.InvalidProof
                    "face_unavailable" -> FaceRefusal.Unavailable
                    "face_required" -> FaceRefusal.Required
                    else -> null
                }
            // Face codes become a face prompt only on a plain clock-in. When an override reason is
            // set, the same codes fall to the first branch below and show as an ordinary
            // rejection.
            if (faceFailure != null && record.overrideReason == null) {
                EnterDutyReply.FaceRefused(faceFailure)
            } else {
                val status = result.status
                val message = result.message
                when {
                    faceFailure != null ->
                        EnterDutyReply.Rejected(GuardErrorText.sentence(GuardOp.ClockIn, status, message))
                    // No status below zero or a status in NO_ANSWER_YET means the outcome is
                    // unknown, so the record is kept as unconfirmed for resending rather than
                    // dropped.
                    status < 0 || status in NO_ANSWER_YET -> EnterDutyReply.Unconfirmed(record)
                    status >= 500 -> EnterDutyReply.Unconfirmed(record)
                    // The 409 checks run in this order, so a message naming both shift_ended and
                    // session_inactive reads as a finished shift.
                    status == 409 && SHIFT_ENDED.containsMatchIn(message) ->
                        EnterDutyReply.ShiftFinished
                    status == 409 && SESSION_INACTIVE.containsMatchIn(message) ->
                        EnterDutyReply.Rejected("Esa entrada ya se cerró.")
                    status == 409 && OVERRIDE_REJECTED.containsMatchIn(message) ->
                        EnterDutyReply.OverrideRefused(
                            message.substringAfter("override_rejected", "").removePrefix(":").trim(),
                        )
                    // Unlike the checks above, this matches at any status.
                    OVERRIDE_UNUSABLE.containsMatchIn(message) ->
                        EnterDutyReply.Rejected(
                            "Tu solicitud ya no es válida. Toca «Empezar turno» para intentarlo otra vez.",
                        )
                    // A rule refusal offers an override only on a first attempt. A refused
                    // override request falls through to Rejected.
                    record.overrideReason == null && REFUSED_RULE.containsMatchIn(message) ->
                        EnterDutyReply.NeedsOverride(
                            GuardErrorText.sentence(GuardOp.ClockIn, status, message),
                        )
                    else -> EnterDutyReply.Rejected(GuardErrorText.sentence(GuardOp.ClockIn, status, message))
                }
            }
        }
    }

internal fun DutyUiState.noShiftError(now: OffsetDateTime = OffsetDateTime.now()): String? {
    // Once a shift has finished, a failed shifts read shows no error.
    if (finishedShift(now) != null) return null
    val read = shiftsRead
    if (read !is ShiftsRead.Failed) return null
    return noShiftText(read)
}

internal fun DutyUiState.withShiftFinished(
    shiftId: String,
    now: OffsetDateTime = OffsetDateTime.now(),
): DutyUiState {
    val finished = finishedShiftIds + shiftId
    // The current shift stays assigned unless it is the one just finished. Otherwise the next
    // shift is chosen while skipping every finished id.
    val stillDriving = assignedShift.takeIf { it?.id != shiftId }
    return copy(
        finishedShiftIds = finished,
        assignedShift = stillDriving ?: AssignedShiftRules.toEnter(myShifts, now, finished),
    )
}

internal fun DutyUiState.withoutStrandedHeldRound(): DutyUiState {
    val held = patrol?.heldForShiftId ?: return this
    val ruletaShiftId = if (session is DutySession.ClockInUnconfirmed) session.shiftId else null
    // A held round survives only while it belongs to the shift whose clock-in is still
    // unconfirmed.
    return if (held == ruletaShiftId) this else copy(patrol = null)
}

/** How a shift restored on the phone stands after the server's reply, in the order its callers switch on. */
internal enum class RestoredShift { Confirmed, Unconfirmed, Ended }

/**
 * Every reply other than Confirmed or Unconfirmed restores the shift as ended.
 */
internal fun restoredShiftAfter(reply: EnterDutyReply): RestoredShift =
    when (reply) {
        is EnterDutyReply.Confirmed -> RestoredShift.Confirmed
        is EnterDutyReply.Unconfirmed -> RestoredShift.Unconfirmed
        else -> RestoredShift.Ended
    }
