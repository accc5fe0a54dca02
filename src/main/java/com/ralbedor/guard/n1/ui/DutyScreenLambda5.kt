/*
 * Renders the whole duty screen from one DutyUiState snapshot plus the callback bundles it is
 * built with. When the shift phase counts as working, it shows the on-duty shell and a round
 * picker dialog. Otherwise it chooses, in priority order, a face overlay, a blocking update
 * screen, or a column with the duty band and a body picked by phase. In either case, settings and
 * assistant sheets are layered on top, driven by MutableState flags that its lambdas set and
 * clear. The current time comes from the shared `now` state on each composition.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.face.FaceOverlayScreen
import com.ralbedor.guard.n1.map.TileLoader
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.RondaActions
import com.ralbedor.guard.n1.ui.simple.SettingsActions
import com.ralbedor.guard.n1.ui.simple.SettingsSheet
import com.ralbedor.guard.n1.ui.simple.UpdateRequiredScreen

internal class DutyScreenLambda5(
    private val state: DutyUiState,
    private val onStartPatrol: () -> Unit,
    private val onLoadPostOrder: () -> Unit,
    private val onScanPayload: (String, suspend (String) -> String?) -> kotlinx.coroutines.Job,
    private val onCompletePatrol: () -> Unit,
    private val onToggleQr: (String?) -> Unit,
    private val onToggleFormItem: (String, Boolean) -> Unit,
    private val onConfirmForm: () -> Unit,
    private val onCancelForm: () -> Unit,
    private val porteria: PorteriaActions,
    private val door: DoorActions,
    private val household: HouseholdActions,
    private val tiles: TileLoader?,
    private val logbook: LogbookActions,
    private val network: NetworkState,
    private val reducedMotion: Boolean,
    private val notices: @Composable () -> Unit,
    private val settingsOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val onAssistant: (() -> Unit)?,
    private val onClockOut: (String?) -> kotlinx.coroutines.Job,
    private val shiftNote: (String?, String) -> kotlinx.coroutines.Job,
    private val onClockIn: (String?) -> kotlinx.coroutines.Job,
    private val onFlushOutbox: () -> kotlinx.coroutines.Job,
    private val onAckPostOrder: () -> Unit,
    private val onReportIncident: (String, String?, android.net.Uri?) -> kotlinx.coroutines.Job,
    private val incidentPhoto: IncidentPhotoActions,
    private val pointActions: PatrolPointActions,
    private val checkpointPhoto: IncidentPhotoActions,
    private val sos: SosActions,
    private val residentSos: ResidentSosActions,
    private val onDispatchAction: (String, String) -> kotlinx.coroutines.Job,
    private val onDispatchClose: (DispatchAlert, DispatchCloseTrigger?, String) -> kotlinx.coroutines.Job,
    private val onCompleteTask: (String) -> kotlinx.coroutines.Job,
    private val threads: ThreadsUiState,
    private val threadActions: ThreadActions,
    private val roundPick: RoundPickActions,
    private val face: com.ralbedor.guard.n1.face.FaceActions,
    private val updateOffer: com.ralbedor.guard.n1.sync.UpdateOffer,
    private val settings: SettingsActions,
    private val assistantOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val now: androidx.compose.runtime.MutableState<java.time.OffsetDateTime>,
    private val onReloadSite: () -> Unit,
    private val override: OverrideActions,
    private val onRetryClockOut: () -> Unit,
    private val onRefreshDar: () -> Unit,
    private val onDismissClosedShift: () -> Unit,
    private val assistant: com.ralbedor.guard.n1.assistant.AssistantUi,
    private val online: Boolean,
    private val assistantActions: com.ralbedor.guard.n1.assistant.AssistantActions,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() { if (state.phase.working) {
        // Reading now.value during composition subscribes this scope to the clock, so each write
        // to `now` recomposes and hands OnDutyShell a fresh time.
        val clock = now.value
        OnDutyShell(
            state = state,
            tiles = tiles,
            now = clock,
            logbook = logbook,
            network = network,
            reducedMotion = reducedMotion,
            notices = notices,
            onSettings = { settingsOpen.value = true },
            onAssistant = onAssistant,
            onClockOut = onClockOut,
            shiftNote = shiftNote,
            onClockIn = { onClockIn(null) },
            onFlushOutbox = onFlushOutbox,
            rondaActions = RondaActions(
                onStartPatrol = onStartPatrol,
                onLoadPostOrder = onLoadPostOrder,
                onScanPayload = onScanPayload,
                onCompletePatrol = onCompletePatrol,
                onToggleQr = onToggleQr,
                onToggleFormItem = onToggleFormItem,
                onConfirmForm = onConfirmForm,
                onCancelForm = onCancelForm,
            ),
            gateActions = GateActions(porteria, door, household),
            onAckPostOrder = onAckPostOrder,
            onReportIncident = onReportIncident,
            incidentPhoto = incidentPhoto,
            pointActions = pointActions,
            checkpointPhoto = checkpointPhoto,
            sos = sos,
            residentSos = residentSos,
            onDispatchAction = onDispatchAction,
            onDispatchClose = onDispatchClose,
            onCompleteTask = onCompleteTask,
            threads = threads,
            threadActions = threadActions,
        )
        // Composed after the shell in the same scope and given the full state with roundPick.
        SosStep.RoundPickerDialog(state, roundPick)
    } else {
        // Checked before anything else off duty, so a pending face overlay hides both the update
        // block and the phase body.
        val overlay = state.faceOverlay
        if (overlay != null) {
            FaceOverlayScreen(overlay, face)
        } else if (state.phase == com.ralbedor.guard.n1.duty.ShiftPhase.OffDuty && updateOffer == com.ralbedor.guard.n1.sync.UpdateOffer.Block) {
            UpdateRequiredScreen()
        } else {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            val clock = now.value
            DutyBand(
                state = state,
                now = clock,
                onSettings = if (state.phase == com.ralbedor.guard.n1.duty.ShiftPhase.ClockOutPending || state.phase == com.ralbedor.guard.n1.duty.ShiftPhase.Closed) { { settingsOpen.value = true } } else { null },
                network = network,
            )
            // The progress bar shows only while state.busy, between the band and the scroll area.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // weight(1f) gives the scroll area the column height left after the band and progress
            // bar; only the horizontal and bottom sides of safeDrawing insets are applied to it.
            ScrollArea(
                errorMessage = state.errorMessage,
                reducedMotion = reducedMotion,
                WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                modifier = Modifier.weight(1f),
            ) {
                // Notices come first in the scroll content for every phase, including those whose
                // body is empty.
                notices()
                when (state.phase) {
                    com.ralbedor.guard.n1.duty.ShiftPhase.NoAssignment -> {
                        // With no assignment, the offline roster is preferred whenever any entry
                        // is available; only when none is does the empty state with a reload
                        // action appear.
                        if (state.offlineRoster.anyAvailable) {
                            OfflineRoster(state.offlineRoster, onClockIn)
                        } else {
                            val refresh = onReloadSite
                            EmptyState(
                                icon = Symbols.Block,
                                title = "Sin Inmuebles Asignados",
                                subtitle = "Aún no le han asignado un Inmueble",
                                actionLabel = "Recargar",
                                onAction = { refresh() },
                            )
                        }
                    }
                    // Authorizing and Loading share the same loading view.
                    com.ralbedor.guard.n1.duty.ShiftPhase.Authorizing, com.ralbedor.guard.n1.duty.ShiftPhase.Loading -> Loading()
                    com.ralbedor.guard.n1.duty.ShiftPhase.OffDuty -> Setup(state, onClockIn, { settingsOpen.value = true }, override)
                    // Offline always shows the roster, without the anyAvailable check that
                    // NoAssignment makes.
                    com.ralbedor.guard.n1.duty.ShiftPhase.Offline -> OfflineRoster(state.offlineRoster, onClockIn)
                    // Both this and Closed get pendingCount and isSyncing from the state.
                    com.ralbedor.guard.n1.duty.ShiftPhase.ClockOutPending -> ClockOutPending(
                        pendingCount = state.pendingCount,
                        onRetry = onRetryClockOut,
                        onSettings = { settingsOpen.value = true },
                        isSyncing = state.isSyncing,
                    )
                    com.ralbedor.guard.n1.duty.ShiftPhase.Closed -> Closed(
                        onRefreshDar = onRefreshDar,
                        onDone = onDismissClosedShift,
                        pendingCount = state.pendingCount,
                        isSyncing = state.isSyncing,
                        data = state.closedSummary,
                    )
                    // Onboarding and the three phases below add nothing to the body, leaving only
                    // the notices; they are listed so every phase has a branch.
                    com.ralbedor.guard.n1.duty.ShiftPhase.Onboarding -> Unit
                    com.ralbedor.guard.n1.duty.ShiftPhase.Active,
                    com.ralbedor.guard.n1.duty.ShiftPhase.PreShiftWindow,
                    com.ralbedor.guard.n1.duty.ShiftPhase.Finishing, -> Unit
                }
            }
        }
        }
    }
    // Composed after the main content so the sheet overlays it; dismissing clears the same flag
    // that the onSettings lambdas above set to true.
    if (settingsOpen.value) {
        val clock = now.value
        SettingsSheet(
            state = state,
            settings = settings,
            now = clock,
            onDismiss = { settingsOpen.value = false },
        )
    }
    // All three conditions must hold. If the phase stops being working while assistantOpen is
    // still true, the sheet disappears but the flag stays set, so it shows again when a working
    // phase returns.
    if (assistantOpen.value && state.phase.working && onAssistant != null) {
        GuardSheet(onDismiss = { assistantOpen.value = false }, false) {
            AssistantSheetContent(assistant, assistantActions, online)
        }
    }
    }
}
