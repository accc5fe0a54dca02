/*
 * Lays out the on-duty screen as one column: an optional duty band and busy bar, then a weighted
 * body, then a bottom nav bar. The body shows either the SOS view or the current place's content,
 * with toasts, an optional dock and a clock-out overlay on top. Which parts appear is worked out
 * on every recomposition from the keyboard state, the SOS flag, the clock-out flag and the dock's
 * actions. Most parameters pass straight through to OnDutyPlaceContent. The function itself only
 * writes place, toastKey, handover and clockOutAsk.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.plus
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

import com.ralbedor.guard.n1.map.TileLoader
import com.ralbedor.guard.n1.ui.simple.ClockOutSheet
import com.ralbedor.guard.n1.ui.simple.Dock
import com.ralbedor.guard.n1.ui.simple.DockHost
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.GuardNavBar
import com.ralbedor.guard.n1.ui.simple.NavBarHost
import com.ralbedor.guard.n1.ui.simple.NavDestination
import com.ralbedor.guard.n1.ui.simple.RondaActions
import com.ralbedor.guard.n1.ui.simple.RondaToast
import com.ralbedor.guard.n1.ui.simple.ReportToast
import com.ralbedor.guard.n1.ui.simple.RoundMapUi
import com.ralbedor.guard.n1.ui.simple.SosHoldButton
import com.ralbedor.guard.n1.ui.simple.openTaskCount

import io.sentry.CombinedScopeView

import java.time.OffsetDateTime

/**
 * The clock-out sheet's buttons clear clockOutAsk, not showClockOut, so the sheet closes only when
 * the caller derives showClockOut from clockOutAsk again.
 */
@Composable
internal fun OnDutyShellContent(
    typingOnShortScreen: Boolean,
    state: DutyUiState,
    now: OffsetDateTime,
    network: NetworkState,
    place: MutableState<DutyPlace>,
    bandSos: CombinedScopeView,
    showClockOut: Boolean,
    navHost: NavBarHost,
    open: (NavDestination) -> Unit,
    sosOpen: MutableState<Boolean>,
    dock: DockHost,
    drafts: SaveableStateHolder,
    reducedMotion: Boolean,
    sos: SosActions,
    closeSos: () -> Unit,
    locationNote: String?,
    offline: Boolean,
    tiles: TileLoader,
    taskSheetHadContent: MutableState<Boolean>,
    tasksOpen: MutableState<Boolean>,
    walkRonda: () -> Unit,
    openGate: Function2<*, *, Unit>,
    onSettings: () -> Unit,
    threads: ThreadsUiState,
    runPropuesta: Function1<*, Unit>,
    onAssistant: () -> Unit,
    incidentPhoto: IncidentPhotoActions,
    onReportIncident: Function3<*, *, *, Unit>,
    toastKey: MutableState<String?>,
    toastBefore: MutableIntState,
    top: @Composable () -> Unit,
    reportVisit: MutableIntState,
    logbook: LogbookActions,
    handover: MutableState<HandoverNote>,
    clockOutAsk: MutableState<Boolean>,
    onRetryClockIn: () -> Unit,
    onAckPostOrder: () -> Unit,
    gatePageTurns: MutableIntState,
    gate: GateActions,
    threadActions: ThreadActions,
    gateStart: MutableState<*>,
    gateVisit: MutableIntState,
    gateInvite: MutableState<*>,
    onFlushOutbox: () -> Unit,
    roundMap: RoundMapUi,
    ronda: RondaActions,
    pointActions: PatrolPointActions,
    checkpointPhoto: IncidentPhotoActions,
    home: () -> Unit,
    parcelHanded: MutableState<*>,
    parcelVisit: MutableIntState,
    onClockOut: (HandoverNote) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        if (!typingOnShortScreen) {
            // Tapping the band jumps back to the Porteria place. The band is dropped while typing on
            // a short screen to free height, and the SOS hold button further down stands in for
            // it.
            DutyBand(state, now, null, network, { place.value = DutyPlace.Porteria }, bandSos)
        }
        if (state.busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The IME counts as visible when its bottom inset is greater than zero pixels. An in-app
        // keypad registered in navHost.keypads also counts, so an IME inset of 0 with one keypad
        // still hides the nav bar.
        val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        val sosShown = sosOpen.value
        val keyboardUp = imeVisible || navHost.keypads > 0
        // The nav bar hides while SOS, the clock-out sheet or a keyboard is up.
        val showNavBar = !sosShown && !showClockOut && !keyboardUp
        // Nav-bar padding applies here only while the app's own nav bar shows. Otherwise the body
        // reaches the screen bottom and the inner inset padding handles it.
        Box(Modifier.weight(1f).then(if (showNavBar) Modifier.navigationBarsPadding() else Modifier)) {
            Column(Modifier.fillMaxSize()) {
                // Bottom insets are left to the dock while it shows.
                val sides = if (dock.actions.isEmpty()) {
                    WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom
                } else {
                    WindowInsetsSides.Horizontal
                }
                // weight(1f) lets the content take whatever height is left above the dock in this
                // inner column.
                Box(Modifier.weight(1f).windowInsetsPadding(WindowInsets.safeDrawing.only(sides))) {
                    if (sosOpen.value) {
                        // A fixed key keeps the SOS screen's saved state separate from the state
                        // of every place.
                        drafts.SaveableStateProvider("sos") {
                            OnDutySosContent(state, reducedMotion, sos, closeSos, locationNote, offline)
                        }
                    } else {
                        // Keying by the enum name gives each DutyPlace its own saved state, so
                        // returning to a place brings back its drafts.
                        drafts.SaveableStateProvider(place.value.name) {
                            OnDutyPlaceContent(
                                state, reducedMotion, tiles, place, now, taskSheetHadContent, tasksOpen,
                                walkRonda, drafts, openGate, onSettings, threads, runPropuesta, onAssistant,
                                incidentPhoto, onReportIncident, toastKey, toastBefore, top, offline,
                                reportVisit, logbook, handover, clockOutAsk, onRetryClockIn, onAckPostOrder,
                                gatePageTurns, gate, threadActions, gateStart, gateVisit, gateInvite,
                                onFlushOutbox, roundMap, ronda, pointActions, checkpointPhoto, home,
                                parcelHanded, parcelVisit, sos,
                            )
                        }
                    }
                    // The toast stays up until its dismiss callback sets toastKey back to null.
                    // The current toastBefore count is paired with the key in the ReportReceipt.
                    val key = toastKey.value
                    if (key != null) {
                        ReportToast(state, ReportReceipt(key, toastBefore.intValue)) { toastKey.value = null }
                    }
                    // RondaToast comes after ReportToast in the same Box, so it is drawn on top
                    // when both show.
                    RondaToast(state)
                }
                // The dock sits under the content box and takes the bottom insets that the content
                // box left out.
                if (dock.actions.isNotEmpty()) {
                    Dock(dock, null)
                }
            }
            // The sheet matches the size of the whole body Box and is drawn after the content
            // column, so it covers both the content and the dock.
            if (showClockOut) {
                Box(
                    Modifier
                        .matchParentSize()
                        .windowInsetsPadding(
                            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                        )
                ) {
                    ClockOutSheet(
                        state,
                        handover.value,
                        { handover.value = it },
                        {
                            // clockOutAsk is cleared before onClockOut runs. The note passed on is
                            // the latest one stored by the sheet's edit callback.
                            clockOutAsk.value = false
                            onClockOut(handover.value)
                        },
                        { clockOutAsk.value = false },
                    )
                }
            }
            // With the band hidden while typing on a short screen, this button keeps SOS reachable
            // in the body's top-end corner.
            if (typingOnShortScreen) {
                SosHoldButton(
                    bandSos.globalScope as () -> Unit,
                    bandSos.isolationScope as () -> Unit,
                    bandSos.scope as () -> Unit,
                    Modifier.align(Alignment.TopEnd).padding(GuardSpace.sm),
                )
            }
        }
        if (showNavBar) {
            // Each DutyPlace folds into one of four nav tabs. Seven places share MAS, so MAS shows
            // as selected for any of them. The when is exhaustive, so a new DutyPlace needs a
            // branch here.
            val legacyPlace = when (place.value) {
                DutyPlace.Porteria -> NavDestination.PORTERIA
                DutyPlace.More, DutyPlace.Patrol, DutyPlace.Messages, DutyPlace.Turno, DutyPlace.Tasks, DutyPlace.AccessPoints, DutyPlace.PorEnviar -> NavDestination.MAS
                DutyPlace.Parcel -> NavDestination.ENCOMIENDA
                DutyPlace.Logbook -> NavDestination.LIBRO
            }
            // Badges appear only for positive counts. For example, 3 pending parcels gives
            // ENCOMIENDA "3". 2 open tasks plus an unacknowledged post order gives MAS "3", and a
            // count of zero adds no entry.
            val badges = buildMap<NavDestination, String> {
                state.parcels.pending.size.takeIf { it > 0 }?.also { put(NavDestination.ENCOMIENDA, it.toString()) }
                val athome = openTaskCount(state) + if (state.postOrder != null && !state.postOrder.acked) 1 else 0
                athome.takeIf { it > 0 }?.also { put(NavDestination.MAS, it.toString()) }
            }
            // The selected tab comes from the mapping above, and a tapped tab goes straight to
            // open.
            GuardNavBar(legacyPlace, badges, { tab -> open(tab) }, null)
        }
    }
}
