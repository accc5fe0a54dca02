package com.ralbedor.guard.n1.ui

import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.face.FaceActions
import com.ralbedor.guard.n1.face.FaceEvent
import com.ralbedor.guard.n1.location.GpsAsk
import com.ralbedor.guard.n1.postorder.ChecklistAnswer
import com.ralbedor.guard.n1.residentsos.ResidentSosAckState
import com.ralbedor.guard.n1.time.CapturedTime
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

/** The thread header's call buttons: an audio or a video call with Central. */
data class ChatCallActions(
    val onAudioCall: () -> Unit,
    val onVideoCall: () -> Unit,
)

/**
 * The activity's whole screen: the sign-in form while no guard is signed in, else the duty screen
 * fed from the activity's view models.
 */
@Composable
fun MainScreen(activity: MainActivity) {
    val profile by activity.credentials.profile.collectAsState()
    if (profile == null) {
        SignInScreen(activity)
    } else {
        DutyMain(activity)
    }
    PermissionAsks(activity)
}

/**
 * The activity's asks: the location disclosure before the system prompt, the way to Settings
 * once Android no longer shows that prompt, and the one-time GPS asks (precise location, battery).
 */
@Composable
private fun PermissionAsks(activity: MainActivity) {
    GuardTheme {
        if (activity.permissionDisclosure) {
            AlertDialog(
                onDismissRequest = activity.onPermissionDisclosureDismiss,
                title = permissionBeforeLambda,
                text = permissionItemsLambda,
                confirmButton = { PrimaryButton("Continuar", true, activity.onPermissionDisclosureAccept) },
                dismissButton = { SecondaryButton("Ahora no", true, activity.onPermissionDisclosureDismiss) },
            )
        } else if (activity.permissionSettings) {
            AlertDialog(
                onDismissRequest = activity.onPermissionSettingsDismiss,
                title = permissionEnableLambda,
                text = permissionAndroidLambda,
                confirmButton = { PrimaryButton("Abrir ajustes", true, activity.onOpenPermissionSettings) },
                dismissButton = { SecondaryButton("Ahora no", true, activity.onPermissionSettingsDismiss) },
            )
        } else {
            activity.gpsAsk?.let { ask ->
                AlertDialog(
                    onDismissRequest = { activity.answerGpsAsk(ask, false) },
                    title = gpsAskLambda,
                    text = {
                        Text(
                            when (ask) {
                                GpsAsk.PreciseLocation -> "Activa la ubicación precisa para que tu posición en el turno sea exacta."
                                GpsAsk.BatteryExemption -> "Quita a Guardia del ahorro de batería para que el GPS siga activo durante el turno."
                            },
                        )
                    },
                    confirmButton = {
                        PrimaryButton(
                            if (ask == GpsAsk.BatteryExemption) "Abrir ajustes" else "Continuar",
                            true,
                            { activity.answerGpsAsk(ask, true) },
                        )
                    },
                    dismissButton = { SecondaryButton("Ahora no", true, { activity.answerGpsAsk(ask, false) }) },
                )
            }
        }
    }
}

@Composable
private fun SignInScreen(activity: MainActivity) {
    val notice by activity.credentials.signOutNotice.collectAsState()
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val passwordVisible = rememberSaveable { mutableStateOf(false) }
    val privacyOpen = rememberSaveable { mutableStateOf(false) }
    val busy = activity.loginBusy
    val canSubmit = !busy && email.value.isNotBlank() && password.value.isNotEmpty()
    val submit = LoginSubmitAction(canSubmit, LocalFocusManager.current, activity::signIn, email, password)
    // A failed sign-in is worded as such; otherwise the reason of the last sign-out is shown
    // under its own title.
    val error = activity.loginError
    val shownNotice = notice?.takeIf { error == null }
    GuardTheme {
        LoginScreenContent(
            privacyOpen = privacyOpen,
            busy = busy,
            email = email,
            submit = submit,
            errorMessage = error ?: shownNotice?.let(GuardErrorText::signOutNotice),
            signOutTitle = shownNotice?.let(GuardErrorText::signOutTitle),
            canSubmit = canSubmit,
            password = password,
            passwordVisible = passwordVisible,
        )()
    }
}

@Composable
private fun DutyMain(activity: MainActivity) {
    val vm = activity.vm
    val threadsVm = activity.threads
    val state by vm.state.collectAsState()
    val threads by threadsVm.state.collectAsState()
    val assistant by activity.assistant.state.collectAsState()
    // The bundles are built once per activity and handed on unchanged on every recomposition.
    val bundles = remember(activity) { DutyBundles(activity) }
    DutyScreen(
        state = state,
        onClockIn = { _ -> vm.beginEnterDuty() },
        onClockOut = { _ ->
            val active = vm.state.value.session as? DutySession.Active
            val sessionId = active?.serverSessionId
            if (active != null && sessionId != null) {
                // Wall time, boot counter and time since boot of the tap, as the clock-in records them.
                val actedAt = CapturedTime(
                    System.currentTimeMillis(),
                    Settings.Global.getInt(activity.contentResolver, "boot_count", 0),
                    CapturedTime.elapsedRealtimeMs(),
                )
                vm.closeShift(DutySession.ClockOutPending(active.siteId, sessionId, actedAt))
            }
        },
        onRetryClockOut = {
            (vm.state.value.session as? DutySession.ClockOutPending)?.let(vm::sendClockOut)
        },
        onClosedShift = { _, _ -> vm.viewModelScope.launch { vm.releaseOpenShift() } },
        onFindLocation = { activity.refreshGpsAsk() },
        onReloadSite = { vm.credentials.profile.value?.let(vm::loadSessionSite) },
        onChooseSite = { siteId -> vm.chooseSite(siteId) },
        onLoadPostOrder = { vm.loadCurrentPostOrder() },
        onAckPostOrder = {
            // The order shown is acknowledged for the duty that owns the screen, at the tap's time.
            val order = vm.state.value.postOrder
            val shift = vm.requireDuty("confirmar la consigna")
            if (order != null && shift != null) {
                val tappedAt = System.currentTimeMillis()
                vm.viewModelScope.launch { vm.ackPostOrder(shift, vm.accountId(), order, tappedAt) }
            }
        },
        onRefreshDar = {
            vm.state.value.closedSessionId?.let { id -> vm.viewModelScope.launch { vm.fetchDarInternal(id) } }
        },
        onDismissClosedShift = { vm._state.update { it.copy(closedSessionId = null) } },
        onSignOut = {
            val openShift = vm.state.value.session is DutySession.Active
            vm.viewModelScope.launch { signOutFlow(vm, openShift) }
        },
        onStartPatrol = { vm.startPatrol() },
        onScanPayload = { payload, _ -> vm.onScanPayload(payload, true) },
        onFlushOutbox = { vm.flushOutbox(true) },
        onCompletePatrol = { vm.completePatrolRun() },
        onToggleQr = { payload -> vm.viewModelScope.launch { vm.beginCheckpointForm(payload, true) } },
        onToggleFormItem = { itemId, ok -> bundles.toggleFormItem(itemId, ok) },
        onConfirmForm = { vm.confirmForm() },
        onCancelForm = { vm._state.update { it.copy(pendingActionForm = null) } },
        onReportIncident = { type, body, kind -> bundles.report(type.toString(), body, kind.orEmpty()) },
        porterActions = bundles.porteria,
        onRequestPassage = { box, actions -> vm.requestPassage(box, actions) },
        onOpenDoor = { door, actions, note -> vm.openDoor(door, actions, note) },
        incidentPhotos = bundles.incidentPhotos,
        logbook = bundles.logbook,
        patrolPoint = bundles.patrolPoint,
        wizardPhotos = bundles.incidentPhotos,
        overrides = bundles.overrides,
        sos = bundles.sos,
        residentSos = bundles.residentSos,
        roundPick = bundles.roundPick,
        onRemoveVisitor = { id -> vm.porteria.removeVisitor(id) },
        actions = bundles.doors,
        householdActions = bundles.household,
        onRecordReading = { round -> vm.recordReading(round) },
        threads = threads,
        threadActions = bundles.threadActions,
        faceActions = bundles.face,
        assistant = assistant,
        assistantActions = bundles.assistantActions,
        tileLoader = null,
    )
}

/** The action bundles DutyScreen takes, built once from the activity and its view models. */
private class DutyBundles(private val activity: MainActivity) {
    private val vm = activity.vm
    private val threadsVm = activity.threads

    /** A checklist item answered: only the answer with the same item id changes. */
    fun toggleFormItem(itemId: String, ok: Boolean) {
        val form = vm._state.value.pendingActionForm ?: return
        vm._state.update { current ->
            current.copy(
                pendingActionForm = form.copy(
                    items = form.items.map {
                        if (it.itemId == itemId) ChecklistAnswer(it.itemId, it.label, it.required, ok, it.note) else it
                    },
                ),
            )
        }
    }

    /** A report: "libro:observacion" goes to the logbook, any other kind is an incident. */
    fun report(audience: String, body: String, kind: String) {
        // The title is built before the branch, so both paths use the same value.
        val title = vm._state.value.reportTitle(audience, kind)
        if (kind == "libro:observacion") {
            // An observation that is already being saved is not sent again.
            if ((vm._state.value.observationReport as? ReportSend.Draft)?.saving == true) return
            // The selected logbook row and pending note are cleared before the duty check, so
            // they are dropped even when the send is refused.
            vm.logbookDesk._state.value =
                vm.logbookDesk._state.value.copy(selectedRow = null, pendingNote = null)
            if (vm.requireDuty("reportar") == null) {
                vm._state.update { it.copy(observationReport = ReportSend.NeedsAttention(null, SendProblem.NotSaved)) }
                return
            }
            // The extra photos come first, then the incident photo; both are cleared from state
            // only after being captured here.
            val fromChat = vm._state.value.let { it.reportMorePhotos + listOfNotNull(it.incidentPhoto) }
            val eventId = UUID.randomUUID().toString()
            vm._state.update {
                it.copy(
                    incidentTitleError = null,
                    incidentPhoto = null,
                    reportMorePhotos = emptyList(),
                    observationReport = ReportSend.Draft(saving = true),
                )
            }
            vm.viewModelScope.launch { vm.sendReport(title, body, eventId, fromChat) }
        } else {
            val shift = vm.requireDuty("reportar") ?: return
            if (title.isBlank()) {
                vm._state.update { it.copy(incidentTitleError = "Escribe un título para el incidente") }
                return
            }
            // Nothing is sent while an earlier report is still saving, queued or sending.
            val send = vm._state.value.incidentReport
            if ((send is ReportSend.Draft && send.saving) || send is ReportSend.Queued || send is ReportSend.Sending) return
            val dest = vm.accountId()
            val photo = vm._state.value.incidentPhoto
            val more = vm._state.value.reportMorePhotos
            vm._state.update { it.copy(incidentTitleError = null, incidentReport = ReportSend.Draft(saving = true)) }
            vm.viewModelScope.launch { vm.reportIncident(shift, title, body, photo, kind, dest, more) }
        }
    }

    val porteria = vm.porteria.actions()

    val doors = DoorActions(
        accept = { checkinId, _ -> vm.porteria.acceptDoor(checkinId) },
        reject = { checkinId, reason -> vm.rejectDoorCheckin(checkinId, reason) },
    )

    val household = vm.householdActions()

    val incidentPhotos = IncidentPhotoActions(
        captured = { photo -> vm._state.update { it.copy(incidentPhoto = photo) } },
        remove = { vm._state.value.incidentPhoto?.let(vm::discardIncidentPhoto) },
        addMore = { vm.addMorePhotos() },
        removeMore = { index ->
            vm._state.update { st -> st.copy(reportMorePhotos = st.reportMorePhotos.filterIndexed { i, _ -> i != index }) }
        },
    )

    val logbook = vm.logbookDesk.actions()

    val patrolPoint = vm.patrolPointActions()

    val overrides = OverrideActions(
        request = { reason -> vm.requestOverride(reason) },
        check = { vm.viewModelScope.launch { vm.readOverrideDecision() } },
        askEarly = { vm.resumeOverrideChecks() },
    )

    val sos = SosActions(
        start = { vm.armSos() },
        confirm = { vm.sendArmedSos() },
        cancel = { vm.disarmSos() },
        sendDetails = { details -> vm.sendSosDetails(details) },
        callCentral = activity.permissionsChatActions.onAudioCall,
    )

    val residentSos = ResidentSosActions(
        acknowledge = { alert ->
            vm.viewModelScope.launch { vm.acknowledgeResidentSos(vm.accountId(), alert.dispatchId) }
        },
        action = { alert, ackAction -> residentSosAction(alert.dispatchId, ackAction) },
    )

    /** Only a confirmed alert with one of the allowed actions sends anything. */
    private fun residentSosAction(dispatchId: String, ackAction: String) {
        val state = vm._state.value
        val alert = state.residentSosOnDuty.firstOrNull { it.dispatchId == dispatchId } ?: return
        if (alert.ackState != ResidentSosAckState.Confirmed || ackAction !in DutyViewModel.RESIDENT_SOS_ACTIONS) return
        // A dispatch built from the alert stands in while the list doesn't hold it yet.
        val item = state.dispatches.firstOrNull { it.id == dispatchId }
            ?: DispatchDto(
                id = alert.dispatchId,
                incidentId = alert.incidentId,
                siteId = alert.siteId,
                title = alert.title,
                instructions = alert.instructions,
                status = alert.serverStatus,
            )
        vm.sendDispatch(item, ackAction, null, null)
    }

    val roundPick = RoundPickActions(
        pick = { token -> vm.pickRound(token) },
        dismiss = { vm._state.update { it.copy(roundPicker = null) } },
    )

    val threadActions = threadsVm.actions(
        duty = vm::threadDuty,
        callApp = activity.permissionsChatActions.onAudioCall,
        videoApp = activity.permissionsChatActions.onVideoCall,
    )

    val face = FaceActions(
        accept = { vm.face(FaceEvent.Tapped(faceWaived = false)) },
        captured = { proof -> vm.face(FaceEvent.Captured(proof)) },
        failed = { why -> vm.face(FaceEvent.CaptureFailed(why)) },
        back = { vm.face(FaceEvent.Abandoned) },
    )

    val assistantActions = activity.assistant.actions()
}
