package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.Geofence
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.location.reportPoint
import com.ralbedor.guard.n1.outbox.IncidentOutboxItem
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.patrol.SavedRounds
import kotlin.math.roundToInt

/** Visual state of the SOS control. */
sealed class SosStep {
    data object Ready : SosStep()

    /** Waiting for confirmation until [deadlineEpochMs]. */
    data class Confirming(val deadlineEpochMs: Long) : SosStep()

    /**
     * Cancelled and Expired carry no deadline; only Confirming holds one.
     */
    data object Cancelled : SosStep()

    data object Expired : SosStep()

    /** The duty screen's pure state steps that its collectors and loaders share. */
    companion object {
        /** The shift's counts so far, shown when clocking out: round points left only while a round is in progress. */
        fun shiftTally(state: DutyUiState): ShiftTally = ShiftTally(
            state.porter.entriesSaved,
            state.porter.inside.size,
            state.parcels.pending.size,
            state.incidentSent + state.observationSent,
            state.route?.let { route -> state.patrol?.takeIf { it.state == PatrolSessionState.InProgress }?.pointsLeft(route) } ?: 0,
        )

        /** Counts the incident report once its queued row has left the outbox. */
        fun incidentSent(state: DutyUiState, pending: List<IncidentOutboxItem>): Int {
            val id = (state.incidentReport as? ReportSend.Queued)?.id ?: return state.incidentSent
            return if (pending.none { it.clientEventId == id }) state.incidentSent + 1 else state.incidentSent
        }

        /** A queued report whose row the server refused (set aside as ATTENTION) needs the guard's attention. */
        fun withPendingIncidents(state: DutyUiState, pending: List<IncidentOutboxItem>): DutyUiState {
            fun settle(send: ReportSend): ReportSend {
                val id = (send as? ReportSend.Queued)?.id ?: return send
                val row = pending.firstOrNull { it.clientEventId == id } ?: return send
                if (row.syncState != "ATTENTION") return send
                // The outbox keeps the refusal as "<status> <message>".
                return ReportSend.NeedsAttention(id, SendProblem.Refused(row.lastError?.substringBefore(' ')?.toIntOrNull() ?: 0))
            }
            return state.copy(observationReport = settle(state.observationReport), incidentReport = settle(state.incidentReport))
        }

        /** The route of [saved] among [routes], if the site still lists it. */
        fun routeMatching(saved: PatrolSession, routes: List<PatrolRoute>): PatrolRoute? =
            routes.firstOrNull { it.id == saved.routeId }

        /** The route of [saved] among the rounds stored for its site. */
        fun savedRoundRoute(saved: PatrolSession, rounds: SavedRounds?): PatrolRoute? =
            rounds?.routes?.let { routeMatching(saved, it) }

        /**
         * Reads the supervisor's decision ([check]) until [decided], waiting [OVERRIDE_CHECK_EVERY_MS]
         * between reads; true when [OVERRIDE_CHECK_FOR_MS] of [clock] passed without a decision.
         */
        suspend fun pollOverrideDecision(
            decided: suspend () -> Boolean,
            check: suspend () -> Unit,
            wait: suspend (Long) -> Unit,
            clock: () -> Long,
        ): Boolean {
            val until = clock() + OVERRIDE_CHECK_FOR_MS
            while (true) {
                check()
                if (decided()) return false
                if (clock() >= until) return true
                wait(OVERRIDE_CHECK_EVERY_MS)
            }
        }

        const val OVERRIDE_CHECK_EVERY_MS = 15_000L
        const val OVERRIDE_CHECK_FOR_MS = 10 * 60_000L

        /** A refused override ask is dropped when the guard tries again. */
        fun dropSettledAsk(state: DutyUiState): DutyUiState =
            if (state.overrideAsk is OverrideAsk.Rejected) state.copy(overrideAsk = null) else state

        /** The send state of the report of [kind]. */
        fun report(state: DutyUiState, kind: ReportKind): ReportSend = when (kind) {
            ReportKind.Observation -> state.observationReport
            ReportKind.Incident -> state.incidentReport
        }

        /**
         * How far the newest fix (of the last 20 s, at [nowNanos]) is from the round's next stop; null
         * without such a fix or without the stop's position. A stop without a radius counts as inside.
         */
        fun nextStopDistance(state: DutyUiState, nowNanos: Long): StopDistance? {
            val stop = state.nextStop() ?: return null
            val lat = stop.lat ?: return null
            val lng = stop.lng ?: return null
            val here = state.dutyFix?.reportPoint(nowNanos, 20_000_000_000L) ?: return null
            val meters = Geofence.distanceMeters(GeoPoint(lat, lng), here)
            val radius = stop.radiusM?.takeIf { it > 0 }
            return StopDistance(meters.roundToInt(), radius?.roundToInt() ?: 0, radius == null || meters <= radius, here.accuracyM?.roundToInt())
        }

        /** Round points still waiting in the outbox. */
        fun roundPointsPending(state: DutyUiState): Boolean = state.queue[QueueKind.Patrol] > 0
    }
}

/** The two reports the guard writes: an observation for the logbook and an incident report. */
enum class ReportKind { Observation, Incident }
