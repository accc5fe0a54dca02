package com.ralbedor.guard.n1.ui

import android.os.SystemClock
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.PatrolProgress
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.patrol.PatrolStop
import com.ralbedor.guard.n1.patrol.PointVerdict
import com.ralbedor.guard.n1.patrol.StopStatus
import com.ralbedor.guard.n1.time.ChileTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

/** Shared presentation policy for the duty shell's operational actions and summaries. */
internal val CLOCK_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM HH:mm")
internal val TIME_FORMAT: DateTimeFormatter = ChileTime.HH_MM

internal fun DutyUiState.nextStop(): Checkpoint? {
    val route = route ?: return null
    // With no live progress there is never a next stop, even if the session has one.
    if (liveProgress() == null) return null
    return patrol?.nextCheckpoint(route)
}

/** Display-only route progress derived from the local state machine. */
internal fun DutyUiState.liveProgress(): PatrolProgress? {
    val session = patrol ?: return null
    val route = route ?: return null
    if (session.state != PatrolSessionState.InProgress) return null
    // A session started on another route yields no progress, so every caller treats it as no live
    // round.
    if (session.routeId != route.id) return null
    val localPending = queue[QueueKind.Patrol]
    val verdicts = pointVerdicts
    val distances = pointDistancesM
    val ordered = route.orderedCheckpoints()
    val next = session.nextCheckpoint(route)
    val stops = ordered.map { cp ->
        val verdict = verdicts[cp.id]
        val distanceOff = distances[cp.id]
        val status = when {
            session.completedCheckpointIds.contains(cp.id) -> StopStatus.Done
            cp.id == next?.id -> StopStatus.Next
            else -> StopStatus.Ahead
        }
        val omitted = session.skippedCheckpointIds.contains(cp.id)
        val captionAndDimmed = when {
            // Omitted stops also count as done, so this must come before the GPS and plain done
            // branches.
            status == StopStatus.Done && omitted ->
                (if (verdict == PointVerdict.Skipped) {
                    "omitido · el servidor lo registró"
                } else {
                    "omitido · sin confirmar"
                }) to true

            status == StopStatus.Done && cp.isGps -> {
                val caption = when {
                    // Name the metres when we have them.
                    verdict == PointVerdict.OutOfRange && distanceOff != null ->
                        "Fuera de rango (${distanceOff.roundToInt()} m del punto)"
                            .replaceFirstChar { it.lowercase() }

                    verdict == PointVerdict.OutOfRange -> "fuera de rango · según el servidor"
                    verdict == PointVerdict.NoFix -> "marcado sin ubicación · el servidor lo registró"
                    verdict == PointVerdict.InRange -> "en rango · confirmado por el servidor"

                    else -> "marcado · sin confirmar"
                }
                caption to false
            }

            status == StopStatus.Done -> {
                val caption =
                    if (verdict == null) "marcado · sin confirmar" else "confirmado por el servidor"
                caption to false
            }

            else -> null to false
        }
        PatrolStop(
            checkpoint = cp,
            status = status,
            note = captionAndDimmed.first,
            attention = captionAndDimmed.second || omitted ||
                verdict == PointVerdict.OutOfRange || verdict == PointVerdict.NoFix,
        )
    }
    val doneCount = stops.count { it.status == StopStatus.Done }
    // Counted over this route's stops only.
    val skippedHere = stops.count { session.skippedCheckpointIds.contains(it.checkpoint.id) }
    return PatrolProgress(
        stops = stops,
        done = doneCount,
        total = ordered.size,
        unconfirmed = localPending.coerceAtLeast(0),
        skipped = skippedHere,
    )
}

internal fun DutyUiState.rondaBadge(): String? = liveProgress()?.let { "${it.done}/${it.total}" }

/** What a tap on the round shortcut does: open the round screen, start a round, or open the camera. */
internal enum class RondaTap { Open, Start, Camera }

/** The round's next step as the duty screens word it. */
internal enum class DutyStep { StartPatrol, FinishForm, ScanNext, ClosePatrol }

internal fun DutyUiState.rondaTap(): RondaTap = when {
    // Without a live round, a tap either opens the ronda screen or starts a new round.
    liveProgress() == null -> {
        // With a patrol-order block or round points still pending, tap opens
        // the ronda screen instead of starting a round.
        if (patrolOrderBlock != null || queue[QueueKind.Patrol] > 0) RondaTap.Open else RondaTap.Start
    }

    pendingActionForm != null -> RondaTap.Open

    // A non-GPS next point goes straight to the camera; a GPS point opens the
    // ronda screen.
    nextStop()?.isGps == true -> RondaTap.Open
    nextStop() != null -> RondaTap.Camera
    else -> RondaTap.Open
}

/**
 * The round's close state as the screen words it. Null while no close was
 * asked for. What the server has said wins over what was sent.
 */
internal fun DutyUiState.roundClose(): RoundClose? {
    val session = patrol ?: return null
    return when (session.state) {
        PatrolSessionState.Closed -> {
            val skipped = session.skippedCheckpointIds.size
            val left = session.pointsLeftAtClose
            // Only a close with nothing left and nothing skipped counts as confirmed. Any leftover
            // or skipped point makes it incomplete.
            if (left <= 0 && skipped <= 0) {
                RoundClose.Confirmed
            } else {
                RoundClose.ClosedIncomplete(
                    pointsLeft = left,
                    skipped = skipped,
                )
            }
        }

        PatrolSessionState.Closing -> patrolCloseQueued?.let { item ->
            when {
                // A server refusal outranks the retry and error states below it.
                item.syncState == "ATTENTION" -> RoundClose.Refused(
                    item.lastError ?: "El servidor no confirmó el cierre de la ronda.",
                )

                // Once a send has been tried, the reassuring text is shown in place of lastError.
                item.attempts > 0 -> RoundClose.Waiting(
                    "Está guardada en el teléfono y se enviará sola cuando haya conexión.",
                )

                item.lastError != null -> RoundClose.Waiting(item.lastError)
                else -> RoundClose.Sending
            }
        } ?: RoundClose.Sending // Closing without its queue row yet.

        else -> null
    }
}

internal fun DutyUiState.roundStep(): DutyStep = when {
    liveProgress() == null -> DutyStep.StartPatrol
    pendingActionForm != null -> DutyStep.FinishForm
    nextStop() != null -> DutyStep.ScanNext
    else -> DutyStep.ClosePatrol
}

/** Day/month and time of an ISO offset timestamp in [zone]; unparseable text is returned as is. */
internal fun shortClock(iso: String?, zone: ZoneId = ChileTime.ZONE): String? {
    // Blank or null input gives null. Text that fails to parse is shown unchanged.
    val text = iso?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return runCatching { OffsetDateTime.parse(text).atZoneSameInstant(zone).format(CLOCK_FORMAT) }
        .getOrElse { text }
}

internal fun timeOfDay(iso: String?, zone: ZoneId = ChileTime.ZONE): String? {
    // Blank text fails to parse and gives null, as does any unparseable text.
    val text = iso?.trim() ?: return null
    return runCatching { OffsetDateTime.parse(text).atZoneSameInstant(zone).format(TIME_FORMAT) }.getOrNull()
}

/** The ack stage of the post-order, derived from the post-order and the queue. */
internal fun DutyUiState.orderAckStage(): SyncStage? = when (postOrder) {
    null -> null
    else -> when {
        postOrder.acked -> SyncStage.Confirmed
        // A queued ack shows only while the post-order is not yet acked.
        queue[QueueKind.OrderAcks] > 0 -> SyncStage.Queued
        else -> null
    }
}

/**
 * Holds a nonzero waiting-GPS count back until the count has stayed nonzero
 * for [GPS_QUEUE_SETTLE_MS]; a zero passes at once and resets the wait.
 */
internal fun Flow<Int>.settledGpsQueue(
    nowMs: () -> Long = SystemClock::elapsedRealtime,
): Flow<Int> = flow {
    var waitingSince: Long? = null
    emitAll(
        this@settledGpsQueue.transformLatest { pending ->
            if (pending == 0) {
                // Zero resets the clock, so the next nonzero count waits the full settle time
                // again.
                waitingSince = null
            } else {
                // The start time outlives transformLatest's cancellations, so a nonzero count that
                // keeps changing still waits from its first nonzero value. For example, 2 at t=0 s
                // and then 3 at t=40 s emits 3 at t=60 s, not at t=100 s.
                val startedMs = waitingSince ?: nowMs().also { waitingSince = it }
                // A negative delay returns at once. A newer count cancels this wait, so a count
                // that is replaced before 60 s is never emitted.
                delay(startedMs + GPS_QUEUE_SETTLE_MS - nowMs())
            }
            emit(pending)
        },
    )
}
