package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.map.LocalTileLoader
import com.ralbedor.guard.n1.map.TileLoader
import com.ralbedor.guard.n1.ui.simple.ConsignaRoute
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.RondaActions
import com.ralbedor.guard.n1.ui.simple.RoundMapUi

import java.time.OffsetDateTime

/**
 * Any ordinal beyond 9 throws, so a new DutyPlace entry needs its own branch here before it can be
 * navigated to.
 */
@Composable
internal fun DutyScreenOnDutyShellPage(
  state: DutyUiState,
  reducedMotion: Boolean,
  tiles: TileLoader,
  placeState: MutableState<DutyPlace>,
  now: OffsetDateTime,
  taskSheetHadContentState: MutableState<Boolean>,
  tasksOpenState: MutableState<Boolean>,
  walkRonda: () -> Unit,
  drafts: SaveableStateHolder,
  openGate: (String, String) -> Unit,
  onSettings: () -> Unit,
  threads: ThreadsUiState,
  runPropuesta: (com.ralbedor.guard.n1.support.AssistantAction) -> Unit,
  onAssistant: () -> Unit,
  incidentPhoto: IncidentPhotoActions,
  onReportIncident: (String, IncidentCategory, String) -> Unit,
  toastKeyState: MutableState<String?>,
  toastBeforeState: MutableIntState,
  top: @Composable () -> Unit,
  offline: Boolean,
  reportVisitState: MutableIntState,
  logbook: LogbookActions,
  handoverState: MutableState<HandoverState>,
  clockOutAskState: MutableState<ClockOutAsk?>,
  onRetryClockIn: () -> Unit,
  onAckPostOrder: () -> Unit,
  gatePageTurnsState: MutableIntState,
  gate: GateActions,
  threadActions: ThreadActions,
  gateStartState: MutableState<GateStart?>,
  gateVisitState: MutableIntState,
  gateInviteState: MutableState<CitizenInviteCtx?>,
  onFlushOutbox: () -> Unit,
  roundMap: RoundMapUi,
  ronda: RondaActions,
  pointActions: PatrolPointActions,
  checkpointPhoto: IncidentPhotoActions,
  home: () -> Unit,
  parcelHandedState: MutableState<ActivePickup?>,
  parcelVisitState: MutableIntState,
  sos: SosActions,
) {
    // Branches follow the declaration order of DutyPlace.
    when (placeState.value.ordinal) {
        0 -> {
            // A post order that is still waiting for an ack takes over the page.
            val pendingOrder = state.postOrder?.takeIf { order ->
                state.phase == ShiftPhase.OnDuty && !order.acked &&
                    state.postOrderAckRecords.none { it.orderId == order.id }
            }
            // The third argument is saved entries plus gate page turns, so either one changing
            // gives a new value, e.g. 3 saved and 2 turns give 5.
            pendingOrder?.let { ConsignaRoute(it, state.busy, onAckPostOrder, top) } ?: TaskPage(
              state, reducedMotion, state.porter.entriesSaved + gatePageTurnsState.intValue
            ) {
                GateHomePane(
                    state = state, gate = gate, threads = threads, threadActions = threadActions,
                    top = top, pageTurns = gatePageTurnsState, gateStart = gateStartState,
                    gateVisit = gateVisitState, gateInvite = gateInviteState, now = now,
                    useAssistant = runPropuesta, onRetryClockIn = onRetryClockIn,
                )
            }
        }

        // Opening tasks marks the sheet as having had content, so dutyShellTasks may close it once
        // tasks, stale inbox and due work are all gone.
        1 -> TaskPage(state, reducedMotion) {
            HomePane(
                state = state, threads = threads, now = now,
                onOpenTasks = {
                    taskSheetHadContentState.value = true
                    tasksOpenState.value = true
                },
                onWalkRonda = walkRonda,
                onAssistant = onAssistant,
                draftsStore = drafts, useAssistant = runPropuesta,
                onOpenGate = openGate,
                onNav = { placeState.value = it },
                onSettings = onSettings,
            )
        }

        2 -> {
            // Only this branch sees tiles through LocalTileLoader; the other pages get whatever an
            // outer provider supplies.
            CompositionLocalProvider(
              LocalTileLoader provides tiles
            ) {
                NewVisitForm(state = state, now = now, mapState = roundMap, ronda = ronda, pointActions = pointActions, reportPhoto = checkpointPhoto, onHome = home, top = top, reducedMotion = reducedMotion)
            }
        }

        3 -> TaskPage(state, reducedMotion) {
            StayPicker(
              state = state, handed = parcelHandedState, visit = parcelVisitState,
              gate = gate, top = top,
            )
        }

        4 -> ScreenHeightPage {
            SosConfirm(
                state = state, threads = threads, threadActions = threadActions,
                sos = sos, onCancel = home, top = top,
            )
        }

        5 -> TaskPage(state, reducedMotion) {
            HandoverForm(
                state = state, now = now,
                posture = handoverState.value,
                onPosture = { handoverState.value = it },
                onNav = { placeState.value = it },
            )

            // The sheet sits over the handover form while an ask is set; dismissing clears it,
            // while confirming only calls onRetryClockIn and leaves the ask in place.
            clockOutAskState.value?.let { ask ->
                WhyClockOutSheet(
                    ask = ask,
                    onConfirm = onRetryClockIn,
                    onDismiss = { clockOutAskState.value = null },
                )
            }
        }

        6 -> ScreenHeightPage {
            // Clearing a failure drops the toast key and zeroes its counter together, and resetKey
            // follows reportVisitState.
            NewIncidentForm(
                state = state,
                photo = incidentPhoto, onReport = onReportIncident,
                onClearFail = { toastKeyState.value = null; toastBeforeState.intValue = 0 },
                top = top,
                offline = offline, resetKey = reportVisitState.intValue,
                logbook = logbook,
            )
        }

        7 -> TaskPage(state, reducedMotion) {
            TaskDetailSheet(
                state = state,
                onNav = { placeState.value = it },
                onAckPostOrder = onAckPostOrder,
                threadActions = threadActions,
            )
        }

        8 -> TaskPage(state, reducedMotion) {
            AccessPointRow(state = state, gate = gate, onNav = { placeState.value = it }, top = top)
        }

        9 -> TaskPage(state, reducedMotion) {
            OutboxPane(state = state, offline = offline, onFlush = onFlushOutbox, onNav = { placeState.value = it })
        }

        else -> throw NoWhenBranchMatchedException()
    }
}
