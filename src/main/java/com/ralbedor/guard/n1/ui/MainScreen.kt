/*
 * Builds the activity's screen. MainScreen shows the sign-in form or the duty screen depending on
 * whether a profile is present, and composes the permission dialogs after either one. The duty
 * screen takes its state from the duty, threads and assistant view models. Its actions mostly
 * update the duty view model's state flow or launch that model's work in viewModelScope.
 * DutyBundles builds the grouped action objects once per activity. Most actions read
 * vm._state.value only when they run, so each one acts on the state of that moment. Disk and
 * network work is moved to Dispatchers.IO.
 */
package com.ralbedor.guard.n1.ui

import java.time.LocalDate
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.api.IncidentDto
import com.ralbedor.guard.n1.logbook.LogbookNoteKind
import com.ralbedor.guard.n1.day.DayChoice
import com.ralbedor.guard.n1.evidence.CapturedPhoto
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
import com.ralbedor.guard.n1.location.DutyLocationFeed
import com.ralbedor.guard.n1.location.GpsAsk
import com.ralbedor.guard.n1.threads.Draft
import com.ralbedor.guard.n1.postorder.ChecklistAnswer
import com.ralbedor.guard.n1.residentsos.ResidentSosAckState
import com.ralbedor.guard.n1.time.CapturedTime
import kotlinx.coroutines.flow.update
import com.ralbedor.guard.n1.parcel.ParcelCollectDraft
import com.ralbedor.guard.n1.parcel.ParcelReceiveDraft
import com.ralbedor.guard.n1.parcel.RecipientDraft
import com.ralbedor.guard.n1.ui.simple.ParcelActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
    /**
     * The profile is collected as Compose state, so signing in or out recomposes here and swaps
     * the screen.
     */
    val profile by activity.credentials.profile.collectAsState()
    if (profile == null) {
        SignInScreen(activity)
    } else {
        DutyMain(activity)
    }
    /**
     * This is composed in both branches, so the permission and GPS dialogs can also appear over
     * the sign-in form.
     */
    PermissionAsks(activity)
}

/**
 * The activity's asks: the location disclosure before the system prompt, the way to Settings
 * once Android no longer shows that prompt, and the one-time GPS asks (precise location, battery).
 */
@Composable
private fun PermissionAsks(activity: MainActivity) {
    // At most one dialog shows at a time. The disclosure comes before the Settings route, and a
    // GPS ask shows only when neither of those is up.
    GuardTheme {
        if (activity.permissionDisclosure) {
            PermissionDisclosureDialog(activity.onPermissionDisclosureAccept, activity.onPermissionDisclosureDismiss)
        } else if (activity.permissionSettings) {
            PermissionSettingsDialog(activity.onOpenPermissionSettings, activity.onPermissionSettingsDismiss)
        } else {
            // A null gpsAsk means no ask is pending. Both answer lambdas capture this ask, so the
            // answer is about the dialog that was shown.
            activity.gpsAsk?.let { ask ->
                GpsAskDialog(ask, { activity.answerGpsAsk(ask, true) }, { activity.answerGpsAsk(ask, false) })
            }
        }
    }
}

/**
 * The sign-in form. Its fields, the password visibility and the privacy sheet flag survive
 * configuration changes through rememberSaveable. Busy, the error and the sign-in itself come from
 * the activity.
 */
@Composable
private fun SignInScreen(activity: MainActivity) {
    val notice by activity.credentials.signOutNotice.collectAsState()
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val passwordVisible = rememberSaveable { mutableStateOf(false) }
    val privacyOpen = rememberSaveable { mutableStateOf(false) }
    val busy = activity.loginBusy
    // Example: email "a@b" and password "   " can submit, because the password is only checked for
    // being non-empty while the email must be non-blank. Nothing can be submitted while busy.
    val canSubmit = !busy && email.value.isNotBlank() && password.value.isNotEmpty()
    val submit = LoginSubmitAction(canSubmit, LocalFocusManager.current, activity::signIn, email, password)
    // A failed sign-in is worded as such; otherwise the reason of the last sign-out is shown
    // under its own title.
    val error = activity.loginError
    // Example: with loginError set and a sign-out notice pending, only the error shows and
    // signOutTitle is null. With no error, the notice supplies both the message and its title.
    val shownNotice = notice?.takeIf { error == null }
    GuardTheme {
        // LoginScreenContent returns a composable, and the trailing () runs it here inside the
        // theme.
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

/**
 * The duty screen, fed from three state flows and a set of action lambdas. The lambdas read
 * vm.state.value when they run, not the state captured at composition.
 */
@Composable
private fun DutyMain(activity: MainActivity) {
    val vm = activity.vm
    val threadsVm = activity.threads
    val state by vm.state.collectAsState()
    val threads by threadsVm.state.collectAsState()
    val assistant by activity.assistant.state.collectAsState()
    // The bundles are built once per activity and handed on unchanged on every recomposition.
    val bundles = remember(activity) { DutyBundles(activity) }
    // Server work started here launches in vm.viewModelScope, so it outlives the composition that
    // started it.
    DutyScreen(
        state = state,
        onClockIn = { _ -> vm.beginEnterDuty() },
        onClockOut = { note ->
            val active = vm.state.value.session as? DutySession.Active
            val sessionId = active?.serverSessionId
            if (active != null && sessionId != null) {
                // Wall time, boot counter and time since boot of the tap, as the clock-in records them.
                val actedAt = CapturedTime(
                    System.currentTimeMillis(),
                    Settings.Global.getInt(activity.contentResolver, "boot_count", 0),
                    CapturedTime.elapsedRealtimeMs(),
                )
                // This is reached only with an Active session that has a server id; otherwise the
                // tap does nothing. handOver files a non-blank note first and calls back once
                // sendReportWork returns, and only then does the session become ClockOutPending
                // with the tap's time.
                bundles.handOver(note) { vm.closeShift(DutySession.ClockOutPending(active.siteId, sessionId, actedAt)) }
            }
        },
        onRetryClockOut = {
            (vm.state.value.session as? DutySession.ClockOutPending)?.let(vm::sendClockOut)
        },
        onClosedShift = { _, _ -> vm.viewModelScope.launch { vm.releaseOpenShift() } },
        // The assistant's draft of the handover note, for the active session.
        shiftNote = { markLoading ->
            (vm.state.value.session as? DutySession.Active)?.serverSessionId?.let { vm.shiftNotes.shiftNote(it, markLoading) }
        },
        onFindLocation = { activity.refreshGpsAsk() },
        onReloadSite = { vm.credentials.profile.value?.let(vm::loadSessionSite) },
        onChooseSite = { siteId -> vm.chooseSite(siteId) },
        onLoadPostOrder = { vm.loadCurrentPostOrder() },
        onAckPostOrder = {
            // The order shown is acknowledged for the duty that owns the screen, at the tap's time.
            // An order loaded for another site counts as no order, so the wrong post is never acknowledged.
            val shift = vm.requireDuty("acusar la orden")
            val order = vm.state.value.postOrder?.takeIf { it.siteId == shift?.siteId }
            if (shift != null && order == null) vm._state.update { it.copy(errorMessage = "No hay orden de puesto cargada") }
            if (order != null && shift != null && vm.state.value.canAcknowledgeOrder) {
                // With a shift but no matching order, the error set above stays up. Here the ack
                // goes ahead, so any earlier error is cleared first.
                vm._state.update { it.copy(errorMessage = null) }
                // The time is taken at the tap, before the launch, so it records the tap and not
                // the moment the coroutine runs.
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
        onScanPayload = { payload, kind -> vm.onScanPayload(payload, kind == "nfc") },
        onFlushOutbox = { vm.flushOutbox(true) },
        onCompletePatrol = { bundles.closeRound() },
        onToggleQr = { payload -> vm.viewModelScope.launch { vm.beginCheckpointForm(payload, true) } },
        onToggleFormItem = { itemId, _ -> bundles.toggleFormItem(itemId) },
        onConfirmForm = { vm.confirmForm() },
        onCancelForm = { vm._state.update { it.copy(pendingActionForm = null) } },
        onReportIncident = { text, type, photos -> bundles.report(text, type, photos) },
        porterActions = bundles.porteria,
        onRequestPassage = { dispatch, action -> vm.sendDispatch(dispatch, action, null, null) },
        // The closing note is sent trimmed, at most 1000 characters.
        onOpenDoor = { dispatch, outcome, note -> vm.sendDispatch(dispatch, "complete", outcome, note.trim().take(1000)) },
        incidentPhotos = bundles.incidentPhotos,
        logbook = bundles.logbook,
        patrolPoint = bundles.patrolPoint,
        wizardPhotos = bundles.checkpointPhotos,
        overrides = bundles.overrides,
        sos = bundles.sos,
        residentSos = bundles.residentSos,
        roundPick = bundles.roundPick,
        // Its only consumer, the dispatch sheet's task list, stands in no source.
        onRemoveVisitor = {},
        actions = bundles.doors,
        householdActions = bundles.household,
        parcelActions = bundles.parcel,
        onRecordReading = { taskId -> vm.completeTask(taskId) },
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
    /**
     * The two view models are read once, and every bundle built below is bound to these instances.
     */
    private val vm = activity.vm
    private val threadsVm = activity.threads

    /** "Cerrar ronda": with points left their count is offered first, else the round closes. */
    fun closeRound() {
        // Only an in-progress round can be closed. Without one, or without an owned route, the tap
        // is ignored.
        val current = vm._state.value.patrol?.takeIf { it.state == PatrolSessionState.InProgress } ?: return
        val left = current.pointsLeft(vm.ownedRoute() ?: return)
        // Example: 3 points left sets closeWithPointsLeft to 3 for the prompt, while 0 completes
        // the run at once. The prompt's closeAnyway and keepWalking in patrolPoint then finish the
        // run or clear the prompt.
        if (left == 0) vm.completePatrolRun() else vm._state.update { it.copy(closeWithPointsLeft = CloseWithPointsLeft(left)) }
    }

    /** A checklist item tapped: its answer flips. */
    fun toggleFormItem(itemId: String) {
        // The update works on the flow's current value. With no open form, the state comes back
        // unchanged.
        vm._state.update { current ->
            val form = current.pendingActionForm ?: return@update current
            current.copy(
                pendingActionForm = form.copy(
                    items = form.items.map {
                        // Only the checked flag flips; the id, label, required flag and note are
                        // copied. Every other item is kept as the same object.
                        if (it.itemId == itemId) ChecklistAnswer(it.itemId, it.label, it.required, !it.checked, it.note) else it
                    },
                ),
            )
        }
    }

    /**
     * The handover note at clock-out is filed in the duty's logbook as a novedad (the assistant drafts
     * it as one), while the duty still owns it; then [close] closes the shift.
     */
    fun handOver(note: HandoverNote, close: () -> Unit) {
        // A blank note files nothing, and the shift closes at once.
        if (note.text.isBlank()) return close()
        // The title is the note's first 120 characters, typed as a logbook observation.
        val title = vm._state.value.reportTitle(note.text.take(120), "libro:observacion")
        vm.viewModelScope.launch {
            // The whole note goes as the body, with a new random UUID and no photos. close runs
            // inside the same coroutine, after this call returns.
            sendReportWork(vm, title, note.text, UUID.randomUUID().toString(), emptyList())
            close()
        }
    }

    /**
     * A report from the Reportar page: its first 120 characters are the title, and the whole text
     * the notes when longer. "libro:observacion" goes to the logbook, any other type is an incident.
     */
    fun report(text: String, type: String, photos: List<CapturedPhoto>) {
        // Example: a 150-character text gets its first 120 characters as the title and all 150 as
        // notes. A 100-character text is its own title, and its notes are empty.
        val title = vm._state.value.reportTitle(text.take(120), type)
        val notes = if (text.length > 120) text else ""
        if (type == "libro:observacion") {
            // A tap while an observation is already saving is ignored, so the same report is not
            // sent twice.
            if ((vm._state.value.observationReport as? ReportSend.Draft)?.saving == true) return
            // Without a duty nothing is sent, and the report is marked as needing attention and
            // not saved.
            if (vm.requireDuty("reportar") == null) {
                vm._state.update { it.copy(observationReport = ReportSend.NeedsAttention(null, SendProblem.NotSaved)) }
                return
            }
            // The photo fields of the form are cleared before the send, which uses the photos list
            // passed in.
            vm._state.update { it.copy(incidentPhoto = null, reportMorePhotos = emptyList(), observationReport = ReportSend.Draft(saving = true)) }
            vm.viewModelScope.launch { sendReportWork(vm, title, notes, UUID.randomUUID().toString(), photos) }
        } else {
            // Every other type goes to reportIncident with the same title, notes and photos.
            vm.reportIncident(title, notes, type, photos)
        }
    }

    /**
     * Starts from porteriaActions and replaces the entries that need this view model.
     * registerResident and submitResidentRequest suspend on IO through withContext. askHistory and
     * retryResidentRequest launch their own IO coroutine, and moreHistory launches on the scope's
     * default dispatcher.
     */
    val porteria = porteriaActions(vm.porteria, vm.viewModelScope).copy(
        allowBlocked = vm::allowBlockedEntry,
        admitPass = vm::admitPorterPass,
        registerResident = { unitId, personId, vehicleId -> withContext(Dispatchers.IO) { vm.registerResidentEntryQueued(unitId, personId, vehicleId) } },
        readIdOnline = { jpeg, done -> vm.readIdCardOnline(jpeg, done) },
        askHistory = { ask -> vm.viewModelScope.launch(Dispatchers.IO) { loadVisitsHistory(vm, ask) } },
        moreHistory = { vm.viewModelScope.launch { vm.moreVisitsHistory() } },
        submitResidentRequest = { draft -> withContext(Dispatchers.IO) { vm.residentDesk.submit(draft) } },
        retryResidentRequest = { key -> vm.viewModelScope.launch(Dispatchers.IO) { vm.residentDesk.retry(key) } },
    )

    /**
     * Door check-ins are built from the same porteria state as the gate; a rejection goes through
     * the view model with its reason.
     */
    val doors = doorActions(vm.porteria, vm.viewModelScope) { checkinId, reason -> vm.rejectDoorCheckin(checkinId, reason) }

    /**
     * edit turns a null from editHousehold into the no-active-shift message and any other result
     * into null, while save ignores the result. A missing photo etag is passed on as an empty
     * string.
     */
    val household = HouseholdActions(
        refresh = { vm.refreshPorter() },
        save = { change -> vm.editHousehold(change) },
        edit = { change -> if (vm.editHousehold(change) == null) "Sin turno activo no se puede corregir" else null },
        undo = { edit -> vm.viewModelScope.launch { undoHouseholdEditOnIo(vm, edit.clientId) } },
        review = { unit -> vm.discardHouseholdRefused(unit.unitId) },
        photo = { personId, etag -> vm.householdPhotoFetch(personId, etag.orEmpty()) },
    )

    /**
     * refresh runs three steps in order in one IO coroutine: load the desk, refresh the parcels at
     * the desk, then run the handed-over loop.
     */
    val parcel = ParcelActions(
        refresh = { vm.viewModelScope.launch(Dispatchers.IO) { vm.parcelDesk.hydrate(); vm.parcelDesk.refreshAtDesk(); vm.refreshHandedLoop() } },
        refreshHanded = { vm.viewModelScope.launch { vm.refreshHandedLoop() } },
        receive = { unit, name, personId, courier ->
            // The keys pending before the save: the new row is the one not among them.
            val before = vm.parcelDesk.state.value.pending.map { it.key }
            vm.viewModelScope.launch(Dispatchers.IO) {
                // The register is launched and not awaited, so before is returned at once and
                // never holds the new row's key.
                vm.parcelDesk.register(ParcelReceiveDraft(unit.id, courier = courier, recipient = RecipientDraft(name, personId)))
            }
            before
        },
        handOver = { group, name, rut, note ->
            vm.viewModelScope.launch(Dispatchers.IO) {
                // The parcels of the group are collected one after another in a single IO
                // coroutine, each with the same name, RUT and note.
                group.parcels.forEach { vm.parcelDesk.collect(ParcelCollectDraft(it.key, name, rut, note)) }
            }
        },
        voidParcel = { key, reason, _ -> withContext(Dispatchers.IO) { voidParcelWork(vm, key, reason) } },
        knownVisitor = { type, number -> vm.knownVisitorLookup(type, number) },
    )

    /**
     * Two flags, incidentCameraOpen and incidentCameraForMore, decide where a captured photo
     * lands; open, captured and close always clear incidentCameraForMore.
     */
    val incidentPhotos = IncidentPhotoActions(
        // The camera opens over the form for the main photo (addMore opens it for an extra one).
        open = { vm._state.update { it.copy(errorMessage = null, incidentCameraOpen = true, incidentCameraForMore = false) } },
        captured = { photo ->
            vm._state.update {
                // Example: when the camera is open for more, the photo is appended to
                // reportMorePhotos and the main photo is kept. When it was opened by open, the
                // photo replaces the main one.
                val more = it.incidentCameraOpen && it.incidentCameraForMore
                it.copy(
                    incidentPhoto = if (more) it.incidentPhoto else photo,
                    reportMorePhotos = if (more) it.reportMorePhotos + photo else it.reportMorePhotos,
                    incidentCameraOpen = false,
                    incidentCameraForMore = false,
                )
            }
        },
        close = { message -> vm._state.update { it.copy(errorMessage = message, incidentCameraOpen = false, incidentCameraForMore = false) } },
        remove = {
            val photos = vm._state.value.reportMorePhotos + listOfNotNull(vm._state.value.incidentPhoto)
            vm._state.update { it.copy(incidentPhoto = null, reportMorePhotos = emptyList()) }
            photos.forEach(vm::discardIncidentPhoto)
        },
        addMore = { vm.addMorePhotos() },
        removeMore = { index ->
            vm._state.update { st -> st.copy(reportMorePhotos = st.reportMorePhotos.filterIndexed { i, _ -> i != index }) }
        },
    )

    /** The photo of the checkpoint form open on the round. */
    val checkpointPhotos = IncidentPhotoActions(
        open = { vm._state.update { if (it.busy || it.pendingActionForm == null) it else it.copy(errorMessage = null, checkpointCameraOpen = true) } },
        captured = { photo -> vm._state.update { it.copy(checkpointCameraOpen = false, pendingActionForm = it.pendingActionForm?.copy(photo = photo)) } },
        close = { message -> vm._state.update { it.copy(errorMessage = message, checkpointCameraOpen = false) } },
        remove = { vm._state.value.pendingActionForm?.photo?.let { photo -> vm._state.update { it.copy(pendingActionForm = it.pendingActionForm?.copy(photo = null)) }; vm.discardIncidentPhoto(photo) } },
    )

    /**
     * showDay accepts "today", "yesterday" or an ISO date such as 2024-05-01, and an unparsable
     * day falls back to today. The row actions look the row up by key in the current logbook and
     * do nothing once it is gone.
     */
    val logbook = LogbookActions(
        refresh = { vm.viewModelScope.launch { refreshLogbook(vm) } },
        showDay = { day ->
            val choice = when (day) {
                "today" -> DayChoice.Today
                "yesterday" -> DayChoice.Yesterday
                else -> runCatching { DayChoice.On(LocalDate.parse(day)) }.getOrDefault(DayChoice.Today)
            }
            vm.viewModelScope.launch { vm.showLogbookDayInBackground(choice) }
        },
        loadNotes = { key -> vm._state.value.logbook.rows.firstOrNull { it.key == key }?.let(vm::loadLogbookNotes) },
        addNote = { key, body, _, _ ->
            vm._state.value.logbook.rows.firstOrNull { it.key == key }?.let { row ->
                vm.addLogbookNote(row, LogbookNoteKind.Note, body, UUID.randomUUID().toString())
            }
        },
        edit = { key, text -> vm._state.value.logbook.rows.firstOrNull { it.key == key }?.let { vm.editLogbookEntry(it, text) } },
        photo = { _, _, _ -> },
        loadPhoto = { mediaId, thumb -> kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { vm.loadLogbookPhoto(mediaId, thumb) } },
    )

    /**
     * skip opens the reason prompt for the next stop, or sets an error when no stop is left. Of
     * the far-from-point and close prompts, dismissFar and keepWalking only clear their state.
     */
    val patrolPoint = PatrolPointActions(
        mark = { vm.markNextPoint() },
        skip = {
            vm.state.value.nextStop()?.let { cp -> vm._state.update { it.copy(errorMessage = null, reasonPrompt = ReasonPrompt(cp.id, cp.name, ReasonPromptKind.Skip)) } }
                ?: vm._state.update { it.copy(errorMessage = "No hay un punto por omitir") }
        },
        submitReason = { reason -> vm.markWithoutFix(reason) },
        dismissReason = { vm._state.update { it.copy(reasonPrompt = null) } },
        markFar = { vm.markFarAnyway() },
        dismissFar = { vm._state.update { it.copy(farFromPoint = null) } },
        retryClose = { vm.retryRoundClose() },
        closeAnyway = { vm.completePatrolRun() },
        keepWalking = { vm._state.update { it.copy(closeWithPointsLeft = null) } },
    )

    /**
     * check launches the read of the override decision, and request and askEarly call the view
     * model directly.
     */
    val overrides = OverrideActions(
        request = { reason -> vm.requestOverride(reason) },
        check = { vm.viewModelScope.launch { vm.readOverrideDecision() } },
        askEarly = { vm.askEarly() },
    )

    /**
     * sendDetails does nothing until an SOS has a last send. callCentral is the same audio-call
     * action the threads use.
     */
    val sos = SosActions(
        start = { vm.armSos() },
        confirm = { vm.sendArmedSos() },
        cancel = { vm.cancelSos() },
        sendDetails = { details ->
            vm._state.value.sos.last?.let { last -> vm.viewModelScope.launch { vm.runSosDetailsSend(vm.accountId(), last, details) } }
        },
        callCentral = activity.permissionsChatActions.onAudioCall,
    )

    /**
     * The acknowledgement is sent under the current account for the alert's dispatch id.
     */
    val residentSos = ResidentSosActions(
        acknowledge = { alert ->
            vm.viewModelScope.launch { vm.acknowledgeResidentSos(vm.accountId(), alert.dispatchId) }
        },
        action = { alert, ackAction -> residentSosAction(alert.dispatchId, ackAction) },
    )

    /** Only a confirmed alert with one of the allowed actions sends anything. */
    private fun residentSosAction(dispatchId: String, ackAction: String) {
        // State is read once, so the alert and the dispatch list come from the same moment.
        val state = vm._state.value
        val alert = state.residentSosOnDuty.firstOrNull { it.dispatchId == dispatchId } ?: return
        // The alert must still be listed, be Confirmed, and carry an action in
        // RESIDENT_SOS_ACTIONS; any other case returns without sending.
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
        // A resident SOS action is sent with no outcome and no note.
        vm.sendDispatch(item, ackAction, null, null)
    }

    /**
     * pick launches the round for the route's own site, and dismiss only closes the picker.
     */
    val roundPick = RoundPickActions(
        pick = { route -> vm.viewModelScope.launch { vm.pickRound(route.siteId, route) } },
        dismiss = { vm._state.update { it.copy(roundPicker = null) } },
    )

    /**
     * sendDocument, sendPicked and sendAudio send nothing without a thread duty. The other sends
     * pass vm.threadDuty() on as it is.
     */
    val threadActions = ThreadActions(
        send = { ref, draft -> threadsVm.send(ref, draft, vm.threadDuty()) },
        sendPhoto = { ref, photo -> threadsVm.sendPhoto(ref, photo, vm.threadDuty()) },
        retry = threadsVm::retry,
        discard = threadsVm::discard,
        visible = { ref -> threadsVm.visible.value = ref },
        openUnit = { ref, label -> threadsVm.openUnit.value = ref to label },
        closeUnit = { threadsVm.openUnit.value = null },
        refreshNotices = { vm.viewModelScope.launch { vm.refreshNoticesOnIo() } },
        react = threadsVm::react,
        deleteForEveryone = threadsVm::deleteForEveryone,
        hide = threadsVm::hide,
        edit = threadsVm::edit,
        forward = { from, localId, to -> threadsVm.forward(from, localId, to, vm.threadDuty()) },
        forwardTargets = { threadsVm.state.value.units.map { it.ref to it.label } },
        sendDocument = { ref, uri ->
            val duty = vm.threadDuty()
            if (duty != null) {
                // This is launched in the threads view model's scope, so the send is tied to that
                // model's lifetime and not the duty model's.
                threadsVm.viewModelScope.launch {
                    threadsVm.sendDocumentAndFlush(activity.application, uri, ref, duty, threadsVm.accountId())
                }
            }
        },
        // The last duty fix is shared; without a duty or a fix the thread says why.
        sendLocation = { ref ->
            val duty = vm.threadDuty()
            val point = DutyLocationFeed.latest.value?.point
            when {
                // blocked holds the line the thread shows, and no location is sent in either case.
                duty == null -> threadsVm.blocked.value = "Ubicación sin turno"
                point == null -> threadsVm.blocked.value = "Sin ubicación aún"
                else -> threadsVm.send(ref, Draft.Location(point.latitude, point.longitude, point.accuracyM), duty)
            }
        },
        loadPhoto = { ref, mediaId -> threadsVm.loadPhoto(ref, mediaId) },
        sendPicked = { ref, uri ->
            val duty = vm.threadDuty()
            if (duty != null) {
                // The picked photo is sent in the threads model's scope, with the application
                // context and the picked uri.
                threadsVm.viewModelScope.launch { threadsVm.sendPickedPhoto(ref, duty, activity.application, uri) }
            }
        },
        sendAudio = { ref, note -> vm.threadDuty()?.let { duty -> threadsVm.sendAudio(threadsVm.accountId(), ref, note, duty) } },
        loadAudio = { ref, mediaId -> threadsVm.loadAudio(ref, mediaId) },
        loadDocument = { ref, mediaId -> threadsVm.loadDocument(ref, mediaId) },
        typing = { ref -> threadsVm.showTyping(ref) },
        search = { ref, query -> threadsVm.search(ref, query) },
        // Drafts are kept per account and thread; a blank draft is dropped.
        draft = { ref -> threadsVm.drafts[threadsVm.accountId() + "|" + ref.key].orEmpty() },
        keepDraft = { ref, text ->
            val key = threadsVm.accountId() + "|" + ref.key
            if (text.isBlank()) threadsVm.drafts.remove(key) else threadsVm.drafts[key] = text
        },
        callApp = activity.permissionsChatActions.onAudioCall,
        videoApp = activity.permissionsChatActions.onVideoCall,
    )

    /**
     * The face and assistant actions are taken as their view models built them.
     */
    val face = vm.faceActions

    val assistantActions = activity.assistant.actions()
}
