/*
 * The page of each place of the on-duty shell: the gate (or the post order while it waits for an
 * ack), the "Más" menu with the shift dock, the round, parcels, messages, the handover, the logbook
 * and report form, notices, and the work still to send.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.ui.simple.GatePage
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.ui.simple.ReportToast
import com.ralbedor.guard.n1.ui.simple.ReportarRoute
import com.ralbedor.guard.n1.ui.simple.TurnoTimeline
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.map.LocalTileLoader
import com.ralbedor.guard.n1.map.TileLoader
import com.ralbedor.guard.n1.ui.simple.AvisosPage
import com.ralbedor.guard.n1.ui.simple.ConsignaRoute
import com.ralbedor.guard.n1.ui.simple.EncomiendaRoute
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.ParcelActions
import com.ralbedor.guard.n1.ui.simple.MasRoute
import com.ralbedor.guard.n1.ui.simple.MensajesRoute
import com.ralbedor.guard.n1.ui.simple.MiTurnoDock
import com.ralbedor.guard.n1.ui.simple.MoreDestination
import com.ralbedor.guard.n1.ui.simple.PorEnviarPage
import com.ralbedor.guard.n1.ui.simple.PorteriaRoute
import com.ralbedor.guard.n1.ui.simple.RondaActions
import com.ralbedor.guard.n1.ui.simple.RondaRoute
import com.ralbedor.guard.n1.ui.simple.RoundMapUi
import com.ralbedor.guard.n1.ui.simple.openTaskCount
import java.time.OffsetDateTime

/** The place a "Más" entry opens; Tareas opens the dispatch and task sheet instead (null). */
internal fun MoreDestination.place(): DutyPlace? = when (this) {
    MoreDestination.TAREAS -> null
    MoreDestination.AVISOS -> DutyPlace.Tasks
    MoreDestination.RONDA -> DutyPlace.Patrol
    MoreDestination.MENSAJES -> DutyPlace.Messages
    MoreDestination.POR_ENVIAR -> DutyPlace.PorEnviar
}

/**
 * The page of [current]. Back from a page reached through "Más" returns to "Más".
 */
@Composable
internal fun OnDutyPlaceContent(
    current: DutyPlace,
    state: DutyUiState,
    now: OffsetDateTime,
    network: NetworkState,
    paperMode: Boolean,
    goTo: (DutyPlace) -> Unit,
    notices: @Composable () -> Unit,
    tileLoader: TileLoader?,
    roundMap: RoundMapUi,
    ronda: RondaActions,
    patrolPoint: PatrolPointActions,
    wizardPhotos: IncidentPhotoActions,
    incidentPhotos: IncidentPhotoActions,
    onReportIncident: (String, String, List<CapturedPhoto>) -> Unit,
    logbook: LogbookActions,
    gate: GateActions,
    parcel: ParcelActions,
    threads: ThreadsUiState,
    threadActions: ThreadActions,
    onAckPostOrder: () -> Unit,
    onFlushOutbox: () -> Unit,
    onRetryClockIn: () -> Unit,
    onAskClockOut: () -> Unit,
    onOpenTasks: () -> Unit,
) {
    val columnNotices: @Composable ColumnScope.() -> Unit = { notices() }
    val backToMore = { goTo(DutyPlace.More) }
    // The gate's page survives tab switches and recreation.
    val gatePage = rememberSaveable { mutableStateOf(GatePage.Home) }
    when (current) {
        DutyPlace.Porteria, DutyPlace.AccessPoints -> {
            // A post order that is still waiting for an ack takes over the page.
            val pendingOrder = state.postOrder?.takeIf { order ->
                state.phase == ShiftPhase.OnDuty && !order.acked &&
                    state.postOrderAckRecords.none { it.orderId == order.id }
            }
            if (pendingOrder != null) {
                ConsignaRoute(pendingOrder, state.busy, onAckPostOrder) {}
            } else {
                TaskPage(state, paperMode) {
                    PorteriaRoute(state.porter, gate, gatePage.value, { gatePage.value = it }, columnNotices, state)
                }
            }
        }

        DutyPlace.More -> TaskPage(state, paperMode) {
            val openTasks = openTaskCount(state, now)
            // Zero counts and an absent or acknowledged post order add no badge.
            val badges = buildMap<MoreDestination, String> {
                if (openTasks > 0) put(MoreDestination.TAREAS, openTasks.toString())
                val order = state.postOrder
                if (order != null && !order.acked && state.postOrderAckRecords.none { it.orderId == order.id }) {
                    put(MoreDestination.AVISOS, "1")
                }
                if (state.queuePending > 0) put(MoreDestination.POR_ENVIAR, state.queuePending.toString())
                state.rondaBadge()?.let { put(MoreDestination.RONDA, it) }
                // For example, 2 unread in central plus units with 1 and 3 unread gives 6.
                val unread = threads.central.unread + threads.units.sumOf { it.unread }
                if (unread > 0) put(MoreDestination.MENSAJES, unread.toString())
            }
            MasRoute(
                // The tasks row shows with open tasks or a stale dispatch inbox, even at a count of 0.
                showTasks = openTasks > 0 || state.dispatchInboxStale,
                rondaNext = null,
                badges = badges,
                onOpen = { destination -> destination.place()?.let(goTo) ?: onOpenTasks() },
            ) {
                notices()
                MiTurnoDock(
                    onDuty = state.phase == ShiftPhase.OnDuty,
                    busy = state.busy,
                    onClockOut = onAskClockOut,
                    onRetryClockIn = onRetryClockIn,
                )
            }
        }

        // The enlarged map takes the page's full height; otherwise the round is a scrolling task page.
        DutyPlace.Patrol -> {
            val page: @Composable ColumnScope.() -> Unit = {
                CompositionLocalProvider(LocalTileLoader provides (tileLoader ?: LocalTileLoader.current)) {
                    RondaRoute(state, now, state.busy, ronda, patrolPoint, wizardPhotos, backToMore, columnNotices, roundMap)
                }
            }
            if (roundMap.expanded) {
                ScreenHeightPage {
                    Column(
                        Modifier.fillMaxSize().padding(start = 16.dp, top = TASK_TOP, end = 16.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        content = page,
                    )
                }
            } else {
                TaskPage(state, paperMode, content = page)
            }
        }

        DutyPlace.Parcel -> TaskPage(state, paperMode) { EncomiendaRoute(state, gate, parcel, columnNotices) }

        // The report form (a "Novedad" is a logbook entry), today's timeline and the logbook; the
        // form scrolls itself, so it takes a bounded column rather than a TaskPage.
        DutyPlace.Logbook -> Column(Modifier.fillMaxSize().padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md)) {
            val sent = remember { mutableStateOf<ReportReceipt?>(null) }
            sent.value?.let { ReportToast(state, it) { sent.value = null } }
            ReportarRoute(state, incidentPhotos, onReportIncident, { sent.value = it }, 0, columnNotices, network == NetworkState.Offline) {
                TurnoTimeline(state)
                LogbookPanel(state, logbook)
            }
        }

        // Not a scrolling task page: the thread's list scrolls by itself in the height left.
        DutyPlace.Messages -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            MensajesRoute(
                state = state,
                threads = threads,
                actions = threadActions,
                onBack = backToMore,
                notices = columnNotices,
                showCentral = true,
                onCentral = threadActions.callApp,
                centralLabel = state.centralPhone,
            )
        }

        // The shift: the same dock as in "Más", which opens the clock-out sheet.
        DutyPlace.Turno -> TaskPage(state, paperMode) {
            notices()
            MiTurnoDock(
                onDuty = state.phase == ShiftPhase.OnDuty,
                busy = state.busy,
                onClockOut = onAskClockOut,
                onRetryClockIn = onRetryClockIn,
            )
        }

        DutyPlace.Tasks -> TaskPage(state, paperMode) {
            notices()
            AvisosPage(state, onAckPostOrder, threadActions.refreshNotices)
        }

        DutyPlace.PorEnviar -> TaskPage(state, paperMode) {
            notices()
            PorEnviarPage(state, network != NetworkState.Offline, state.queuedByKind)
            PrimaryButton("Enviar ahora", !state.busy && network != NetworkState.Offline, onFlushOutbox)
        }
    }
}
