/*
 * Builds the duty root screen from device settings, update flags kept in the scg_app_update
 * preferences file, and connectivity, then draws DutyBody inside a full-size surface. The update
 * flags are read once on first composition and then kept current by a preference listener that
 * lives only while this composable is in composition, so the update offer can change while the
 * screen is open.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.DispatchDto
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.ralbedor.guard.n1.assistant.AssistantActions
import com.ralbedor.guard.n1.assistant.AssistantSheetContent
import com.ralbedor.guard.n1.assistant.AssistantUi
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.face.FaceActions
import com.ralbedor.guard.n1.face.FaceOverlayScreen
import com.ralbedor.guard.n1.incident.IncidentStatus
import com.ralbedor.guard.n1.map.TileLoader
import com.ralbedor.guard.n1.sync.AppUpdate
import com.ralbedor.guard.n1.sync.UpdateOffer
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.ParcelActions
import com.ralbedor.guard.n1.ui.simple.RondaActions
import com.ralbedor.guard.n1.ui.simple.SettingsActions
import com.ralbedor.guard.n1.ui.simple.SettingsSheet
import com.ralbedor.guard.n1.ui.simple.UpdateRequiredScreen
import java.time.Clock
import java.time.OffsetDateTime
import kotlinx.coroutines.delay

/**
 * The root content of [DutyScreen]: the duty body on a full-size surface, with the update offer,
 * connectivity and assistant state it needs. The fields are DutyScreen's parameters.
 */
internal class DutyScreenContent(
    private val clock: Clock,
    private val state: DutyUiState,
    private val assistantActions: AssistantActions,
    private val assistant: AssistantUi,
    private val onAckPostOrder: () -> Unit,
    private val onFlushOutbox: () -> Unit,
    private val onReloadSite: () -> Unit,
    private val onSignOut: () -> Unit,
    private val onFindLocation: () -> Unit,
    private val onChooseSite: (String) -> Unit,
    private val onRecordReading: (String) -> Unit,
    private val onStartPatrol: () -> Unit,
    private val onLoadPostOrder: () -> Unit,
    private val onScanPayload: (String, String) -> Unit,
    private val onCompletePatrol: () -> Unit,
    private val onToggleQr: (String) -> Unit,
    private val onToggleFormItem: (String, String) -> Unit,
    private val onConfirmForm: () -> Unit,
    private val onCancelForm: () -> Unit,
    private val porterActions: PorteriaActions,
    private val actions: DoorActions,
    private val householdActions: HouseholdActions,
    private val parcelActions: ParcelActions,
    private val tileLoader: TileLoader?,
    private val logbook: LogbookActions,
    private val onClockOut: (HandoverNote) -> Unit,
    private val onClosedShift: (HandoverNote, Boolean) -> Unit,
    private val shiftNote: suspend (() -> Unit) -> String?,
    private val onClockIn: (Boolean) -> Unit,
    private val onReportIncident: (String, String, List<CapturedPhoto>) -> Unit,
    private val incidentPhotos: IncidentPhotoActions,
    private val patrolPoint: PatrolPointActions,
    private val wizardPhotos: IncidentPhotoActions,
    private val sos: SosActions,
    private val residentSos: ResidentSosActions,
    private val onRequestPassage: (DispatchDto, String) -> Unit,
    private val onOpenDoor: (DispatchDto, String, String) -> Unit,
    private val onRemoveVisitor: (Long) -> Unit,
    private val threads: ThreadsUiState,
    private val threadActions: ThreadActions,
    private val roundPick: RoundPickActions,
    private val faceActions: FaceActions,
    private val overrides: OverrideActions,
    private val onRetryClockOut: () -> Unit,
    private val onRefreshDar: () -> Unit,
    private val onDismissClosedShift: () -> Unit,
) {
    // Must run inside a composition. Values held with remember survive recomposition, and
    // settingsOpen and assistantOpen also survive activity recreation through rememberSaveable.
    @Composable
    fun content() {
        val context = LocalContext.current
        // Reduce motion: the system animator duration scale is switched off.
        // A missing key or a failed read counts as the default scale of 1f.
        val reduceMotion = remember(context) {
            // Only a scale at or below zero sets reduceMotion, so a scale of 0.5 still gives
            // false. The read is keyed on context, so it is repeated only when the context changes
            // and not when the system setting changes later.
            runCatching {
                Settings.Global.getFloat(
                    context.contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                ) <= 0f
            }.getOrDefault(false)
        }
        val networkState = rememberNetworkState()
        // Current time, refreshed by the effect below.
        val now = remember { mutableStateOf(OffsetDateTime.now(clock)) }
        LaunchedEffect(Unit) {
            // The first update arrives one second after start, and the loop runs until the screen
            // leaves composition.
            while (true) {
                delay(1000)
                now.value = OffsetDateTime.now(clock)
            }
        }
        // Read once on first composition; after that, only the preference listener below changes
        // it.
        val appUpdateRequired = remember { mutableStateOf(AppUpdate.required(context)) }
        // An optional update: the backend's latest version code is newer than this build's.
        val appUpdateOptional = remember {
            val prefs = context.getSharedPreferences("scg_app_update", Context.MODE_PRIVATE)
            // contains is checked first, so a missing key becomes null instead of the getInt
            // default of 0.
            val latest = if (prefs.contains("latest_app_version_code")) {
                prefs.getInt("latest_app_version_code", 0)
            } else {
                null
            }
            // A missing key gives false. Otherwise the flag is true only when the stored code is
            // strictly greater than 467778, so 467779 gives true and 467778 gives false.
            mutableStateOf(latest != null && 467778 < latest)
        }
        // Follow the update flags while the screen is shown.
        DisposableEffect(context) {
            // The listener is kept in a local so that onDispose can unregister the same instance
            // it registered.
            val prefs = context.getSharedPreferences("scg_app_update", Context.MODE_PRIVATE)
            // A change to any key in the file re-evaluates both flags, not just a change to
            // latest_app_version_code. The optional check repeats the rule used at first
            // composition.
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { updated, _ ->
                appUpdateRequired.value = AppUpdate.required(context)
                appUpdateOptional.value = updated.contains("latest_app_version_code") &&
                    467778 < updated.getInt("latest_app_version_code", 0)
            }
            prefs.registerOnSharedPreferenceChangeListener(listener)
            // Runs when the composable leaves composition or the context changes, which removes
            // the listener from the preferences.
            onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        }
        // While working, any update shows only as a chip; otherwise a required
        // update blocks and an optional one gets a button.
        val updateOffer = when {
            // Working is tested first, so a required update shows only a Chip while working;
            // required true with working true gives Chip, not Block.
            state.phase.working -> when {
                !appUpdateRequired.value && !appUpdateOptional.value -> UpdateOffer.None
                else -> UpdateOffer.Chip
            }
            // Outside work a required update takes priority: if both flags are true, the result is
            // Block.
            appUpdateRequired.value -> UpdateOffer.Block
            appUpdateOptional.value -> UpdateOffer.Button
            else -> UpdateOffer.None
        }
        // Every NetworkState value except Offline counts as online.
        val onLine = networkState != NetworkState.Offline
        // Refresh the assistant whenever the working phase or connectivity changes.
        LaunchedEffect(state.phase.working, onLine) {
            assistantActions.refresh()
        }
        // Set to true by onOpenAssistant, and reset to false by the effect below whenever opening
        // is not allowed.
        val assistantOpen = rememberSaveable { mutableStateOf(false) }
        // The assistant can only be opened while it is shown and the device is online.
        val onOpenAssistant = if (assistant is AssistantUi.Shown && onLine) {
            // Keyed on assistantOpen, so the same lambda instance is reused across recompositions.
            remember(assistantOpen) { { assistantOpen.value = true } }
        } else {
            null
        }
        // With no handler or outside a working phase the assistant must not stay open; otherwise it
        // is left as it is.
        LaunchedEffect(onOpenAssistant == null, state.phase.working) {
            if (onOpenAssistant == null || !state.phase.working) assistantOpen.value = false
        }
        val settingsOpen = rememberSaveable { mutableStateOf(false) }
        // Rebuilt on every recomposition from the same four callbacks.
        val settingsActions = SettingsActions(
            ackOrder = onAckPostOrder,
            flushQueue = onFlushOutbox,
            reloadShifts = onReloadSite,
            signOut = onSignOut,
        )
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            DutyBody(
                updateOffer = updateOffer,
                network = networkState,
                now = now,
                settings = settingsActions,
                settingsOpen = settingsOpen,
                assistantOpen = assistantOpen,
                onOpenAssistant = onOpenAssistant,
                onLine = onLine,
                reduceMotion = reduceMotion,
            )
        }
    }

    /**
     * The phase switch: the on-duty shell while working; otherwise the face step, the update block
     * or the off-duty column (band, progress, notices and the phase's page). The settings and
     * assistant sheets are outside the phase branch, so they can open over either layout.
     */
    @Composable
    private fun DutyBody(
        updateOffer: UpdateOffer,
        network: NetworkState,
        now: MutableState<OffsetDateTime>,
        settings: SettingsActions,
        settingsOpen: MutableState<Boolean>,
        assistantOpen: MutableState<Boolean>,
        onOpenAssistant: (() -> Unit)?,
        onLine: Boolean,
        reduceMotion: Boolean,
    ) {
        val notices: @Composable () -> Unit = {
            Notices(state, network, now.value) { onFindLocation() }
        }
        if (state.phase.working) {
            OnDutyShell(
                state = state,
                tileLoader = tileLoader,
                // Reading now.value here subscribes this scope, so each clock update recomposes the
                // shell with the new time.
                now = now.value,
                logbook = logbook,
                network = network,
                paperMode = reduceMotion,
                notices = notices,
                onSettings = { settingsOpen.value = true },
                onAssistant = onOpenAssistant,
                onClockOut = onClockOut,
                onSaveHandover = onClosedShift,
                shiftNote = shiftNote,
                onRetryClockIn = { onClockIn(true) },
                onFlushOutbox = onFlushOutbox,
                onAckPostOrder = onAckPostOrder,
                ronda = RondaActions(
                    start = onStartPatrol,
                    loadOrder = onLoadPostOrder,
                    scan = onScanPayload,
                    complete = onCompletePatrol,
                    toggleQr = onToggleQr,
                    toggleFormItem = onToggleFormItem,
                    confirmForm = onConfirmForm,
                    cancelForm = onCancelForm,
                ),
                onReportIncident = onReportIncident,
                incidentPhotos = incidentPhotos,
                patrolPoint = patrolPoint,
                wizardPhotos = wizardPhotos,
                sos = sos,
                residentSos = residentSos,
                gate = GateActions(porterActions, actions, householdActions),
                parcel = parcelActions,
                onRequestPassage = onRequestPassage,
                onOpenDoor = onOpenDoor,
                onRemoveVisitor = onRemoveVisitor,
                onRecordReading = onRecordReading,
                threads = threads,
                threadActions = threadActions,
                roundPick = roundPick,
            )
        } else {
            // A face overlay takes priority over the update block and the normal phase content in
            // every non-working phase.
            val overlay = state.faceOverlay
            if (overlay != null) {
                FaceOverlayScreen(overlay, faceActions)
            } else if (state.phase == ShiftPhase.OffDuty && updateOffer == UpdateOffer.Block) {
                // The update block applies only to OffDuty. ClockOutPending and Closed still render
                // normally under Block.
                UpdateRequiredScreen()
            } else {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                    // The band gets a settings handler only in ClockOutPending and Closed; off duty
                    // the page has its own settings button.
                    val bandSettings = if (state.phase == ShiftPhase.ClockOutPending || state.phase == ShiftPhase.Closed) {
                        { settingsOpen.value = true }
                    } else {
                        null
                    }
                    DutyBand(state, now.value, bandSettings, network)
                    // The progress bar shows only while busy.
                    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // The insets leave out the top edge, because the band sits above this area.
                    // weight(1f) fills the height left below the band and progress bar.
                    ScrollArea(
                        message = state.errorMessage,
                        compactNotices = false,
                        insets = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                        modifier = Modifier.weight(1f),
                    ) {
                        OffDutyScrollContent(
                            notices = { notices() },
                            state = state,
                            now = now.value,
                            onClockIn = onClockIn,
                            onReloadSite = onReloadSite,
                            onChooseSite = onChooseSite,
                            onSettings = { settingsOpen.value = true },
                            override = overrides,
                            updateOffer = updateOffer,
                            onRetryClockOut = onRetryClockOut,
                            onRefreshDar = onRefreshDar,
                            onDismissClosedShift = onDismissClosedShift,
                            threads = threads,
                            threadActions = threadActions,
                            sos = sos,
                        )
                    }
                }
            }
        }
        // Several controls set this flag, so the sheet can open in any phase. Dismissing it is the
        // only place the flag is cleared.
        if (settingsOpen.value) {
            SettingsSheet(
                state = state,
                actions = settings,
                now = now.value,
                onDismiss = { settingsOpen.value = false },
            )
        }
        // Leaving a working phase hides the sheet; the effect in content() then clears the flag.
        if (assistantOpen.value && state.phase.working && onOpenAssistant != null) {
            GuardSheet(onDismiss = { assistantOpen.value = false }, false) {
                AssistantSheetContent(assistant, assistantActions, onLine)
            }
        }
    }
}

/** The phone's network now: with validated internet, connected without it, or without network. */
private fun ConnectivityManager?.networkState(): NetworkState {
    val caps = this?.getNetworkCapabilities(activeNetwork) ?: return NetworkState.Offline
    return when {
        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkState.Offline
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> NetworkState.Online
        else -> NetworkState.Limited
    }
}

/**
 * The phone's network, kept current by a default-network callback that lives while this is
 * composed.
 */
@Composable
internal fun rememberNetworkState(): NetworkState {
    val context = LocalContext.current
    val connectivity = remember(context) { context.getSystemService(ConnectivityManager::class.java) }
    val state = remember(connectivity) { mutableStateOf(connectivity.networkState()) }
    DisposableEffect(connectivity) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                state.value = connectivity.networkState()
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                state.value = connectivity.networkState()
            }

            override fun onLost(network: Network) {
                state.value = connectivity.networkState()
            }
        }
        // A failed registration leaves the first reading in place and nothing to undo.
        val registered = runCatching { connectivity?.registerDefaultNetworkCallback(callback) }.isSuccess &&
            connectivity != null
        onDispose {
            if (registered) runCatching { connectivity?.unregisterNetworkCallback(callback) }
        }
    }
    return state.value
}
