/*
 * Builds the on-duty root screen from device settings, update flags kept in the scg_app_update
 * preferences file, and connectivity, then hands the derived values and every constructor callback
 * to DutyBody inside a full-size surface. The update flags are read once on first composition and
 * then kept current by a preference listener that lives only while this composable is in
 * composition, so the update offer can change while the screen is open. The status band is built
 * here as a composable lambda and passed down for DutyBody to place. Some callbacks, such as
 * onFlushOutbox and onReloadSite, reach DutyBody twice: directly and inside SettingsActions.
 */
package com.ralbedor.guard.n1.ui

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.ralbedor.guard.n1.assistant.AssistantActions
import com.ralbedor.guard.n1.assistant.AssistantUi
import com.ralbedor.guard.n1.face.FaceActions
import com.ralbedor.guard.n1.map.TileLoader
import com.ralbedor.guard.n1.sync.AppUpdate
import com.ralbedor.guard.n1.sync.UpdateOffer
import com.ralbedor.guard.n1.ui.simple.SettingsActions
import java.time.Clock
import java.time.OffsetDateTime

/**
 * The root content of [DutyScreen]: the duty body on a full-size surface,
 * with the update offer, connectivity and assistant state it needs.
 */
class DutyScreenContent(
    private val clock: Clock,
    private val state: DutyUiState,
    private val assistantActions: AssistantActions,
    private val assistant: AssistantUi,
    private val onAckPostOrder: () -> Unit,
    private val onFlushOutbox: () -> Unit,
    private val onReloadSite: () -> Unit,
    private val onSignOut: () -> Unit,
    private val onAllowLocation: (Boolean) -> Unit,
    private val onStartPatrol: () -> Unit,
    private val onLoadPostOrder: () -> Unit,
    private val onScanPayload: (String, Boolean) -> Unit,
    private val onCompletePatrol: () -> Unit,
    private val onToggleQr: (Boolean) -> Unit,
    private val onToggleFormItem: (FormSection, Int) -> Unit,
    private val onConfirmForm: () -> Unit,
    private val onCancelForm: () -> Unit,
    private val porteria: PorteriaActions,
    private val door: DoorActions,
    private val household: HouseholdActions,
    private val tiles: TileLoader,
    private val logbook: LogbookActions,
    private val onClockOut: (String) -> Unit,
    private val shiftNote: (String, String) -> Unit,
    private val onClockIn: (String?) -> Unit,
    private val onReportIncident: (IncidentType, String, IncidentSeverity) -> Unit,
    private val incidentPhoto: IncidentPhotoActions,
    private val pointActions: PatrolPointActions,
    private val checkpointPhoto: IncidentPhotoActions,
    private val sos: SosActions,
    private val residentSos: ResidentSosActions,
    private val onDispatchAction: (String, String) -> Unit,
    private val onDispatchClose: (String, IncidentStatus, String?) -> Unit,
    private val onCompleteTask: (Long) -> Unit,
    private val threads: ThreadsUiState,
    private val threadActions: ThreadActions,
    private val roundPick: RoundPickActions,
    private val face: FaceActions,
    private val override: OverrideActions,
    private val onRetryClockOut: () -> Unit,
    private val onRefreshDar: () -> Unit,
    private val onDismissClosedShift: () -> Unit,
) {
    // Must run inside a composition. Values held with remember survive recomposition, and
    // bodyState and openChevron also survive activity recreation through rememberSaveable.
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
        LaunchedEffect(Unit) { now.value = OffsetDateTime.now(clock) }
        // Starts false and is not read or changed here; it is only handed to DutyBody.
        val bodyState = rememberSaveable { mutableStateOf(false) }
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
        // Update the assistant whenever the working phase or connectivity changes.
        LaunchedEffect(state.phase.working, onLine) {
            // The effect restarts only when working or onLine changes. The speed comes from
            // state.assistant.speed at that moment, so a change to speed alone does not resend it.
            assistantActions.setSpeed(state.assistant.speed.signal())
        }
        // Set to true by onOpenChevron, and reset to false by the effect below whenever opening is
        // not allowed.
        val openChevron = rememberSaveable { mutableStateOf(false) }
        // The assistant can only be opened while it is shown and the device is online.
        val onOpenChevron = if (assistant is AssistantUi.Shown && onLine) {
            // Keyed on openChevron, so the same lambda instance is reused across recompositions
            // and DutyBody gets a stable callback.
            remember(openChevron) { { openChevron.value = true } }
        } else null
        // Restarts when onOpenChevron switches between null and non-null, or when working changes.
        // If opening is not allowed, an open chevron is closed; otherwise it is left as it is.
        LaunchedEffect(onOpenChevron == null, state.phase.working) {
            if (onOpenChevron == null) openChevron.value = false
        }
        // Rebuilt on every recomposition from the same four constructor callbacks.
        val settingsActions = SettingsActions(
            onAckPostOrder = onAckPostOrder,
            onFlushOutbox = onFlushOutbox,
            onReloadSite = onReloadSite,
            onSignOut = onSignOut,
        )
        // The status band above the duty body.
        val band = @Composable {
            // Receives the now state object, not its current value.
            DutyBand(updateOffer, state, networkState, onAllowLocation, now)
        }
        // The surface takes the theme's background colour.
        val foreground = MaterialTheme.colorScheme.background
        Surface(Modifier.fillMaxSize(), color = foreground) {
        // Everything is forwarded unchanged except the values derived above: updateOffer,
        // networkState, onLine, reduceMotion, the remembered states, band, settingsActions and the
        // possibly null onOpenChevron.
        DutyBody(
            state = state,
            updateOffer = updateOffer,
            networkState = networkState,
            band = band,
            bodyState = bodyState,
            now = now,
            settings = settingsActions,
            openChevron = openChevron,
            onOpenChevron = onOpenChevron,
            onStartPatrol = onStartPatrol,
            onLoadPostOrder = onLoadPostOrder,
            onScanPayload = onScanPayload,
            onCompletePatrol = onCompletePatrol,
            onToggleQr = onToggleQr,
            onToggleFormItem = onToggleFormItem,
            onConfirmForm = onConfirmForm,
            onCancelForm = onCancelForm,
            porteria = porteria,
            door = door,
            household = household,
            tiles = tiles,
            logbook = logbook,
            onClockOut = onClockOut,
            shiftNote = shiftNote,
            onClockIn = onClockIn,
            onFlushOutbox = onFlushOutbox,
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
            roundPick = roundPick,
            face = face,
            onReloadSite = onReloadSite,
            override = override,
            onRetryClockOut = onRetryClockOut,
            onRefreshDar = onRefreshDar,
            onDismissClosedShift = onDismissClosedShift,
            assistant = assistant,
            onLine = onLine,
            assistantActions = assistantActions,
            reduceMotion = reduceMotion,
        )
        }
    }
}
