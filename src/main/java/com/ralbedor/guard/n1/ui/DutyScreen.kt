package com.ralbedor.guard.n1.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbedor.guard.n1.assistant.AssistantActions
import com.ralbedor.guard.n1.assistant.AssistantUi
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.face.FaceActions
import com.ralbedor.guard.n1.map.TileLoader
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.simple.DockHost
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.LocalDockHost
import com.ralbedor.guard.n1.ui.simple.LocalNavBarHost
import com.ralbedor.guard.n1.ui.simple.NavBarHost
import com.ralbedor.guard.n1.ui.simple.RondaActions
import com.ralbedor.guard.n1.ui.simple.rememberRoundMapUi
import java.time.Clock
import java.time.OffsetDateTime

/**
 * Cuando es verdadero, los avisos se muestran como una sola línea en vez de banner.
 */
val LocalCompactNotices = staticCompositionLocalOf { false }

/** Altura mínima de una página de pantalla completa. */
val SCREEN_PAGE_MIN_HEIGHT = 360.dp

/** Margen superior del contenido de una página de tarea. */
val TASK_TOP = 8.dp

@Composable
internal fun DutyScreen(
    state: DutyUiState,
    onClockIn: (EvidentClick) -> Unit,
    onClockOut: (EvidentClick) -> Unit,
    onRetryClockOut: () -> Unit,
    onClosedShift: (EvidentClick, Boolean) -> Unit,
    onFindLocation: () -> Unit,
    onReloadSite: () -> Unit,
    onChooseSite: (String) -> Unit,
    onLoadPostOrder: () -> Unit,
    onAckPostOrder: () -> Unit,
    onRefreshDar: () -> Unit,
    onDismissClosedShift: () -> Unit,
    onSignOut: () -> Unit,
    onStartPatrol: () -> Unit,
    onScanPayload: (String, EvidentClick?) -> Unit,
    onFlushOutbox: () -> Unit,
    onCompletePatrol: () -> Unit,
    onToggleQr: (String) -> Unit,
    onToggleFormItem: (String, Boolean) -> Unit,
    onConfirmForm: () -> Unit,
    onCancelForm: () -> Unit,
    onReportIncident: (IncidentType, String, String?) -> Unit,
    porterActions: PorteriaActions,
    onRequestPassage: (BoxRef, BoxActions?) -> Unit,
    onOpenDoor: (DoorRef, BoxActions?, String?) -> Unit,
    incidentPhotos: IncidentPhotoActions,
    logbook: LogbookActions,
    patrolPoint: PatrolPointActions,
    wizardPhotos: IncidentPhotoActions,
    overrides: OverrideActions,
    sos: SosActions,
    residentSos: ResidentSosActions,
    roundPick: RoundPickActions,
    onRemoveVisitor: (Long) -> Unit,
    actions: DoorActions,
    householdActions: HouseholdActions,
    onRecordReading: (RoundRef) -> Unit,
    threads: ThreadsUiState,
    threadActions: ThreadActions,
    faceActions: FaceActions,
    assistant: AssistantUi,
    assistantActions: AssistantActions,
    clock: Clock = Clock.system(ChileTime.ZONE),
    tileLoader: TileLoader?,
) = GuardTheme {
    // Everything is drawn inside GuardTheme. The default clock follows ChileTime.ZONE.
    DutyScreenContent(
        clock = clock,
        state = state,
        assistantActions = assistantActions,
        assistant = assistant,
        onAckPostOrder = onAckPostOrder,
        onFlushOutbox = onFlushOutbox,
        onReloadSite = onReloadSite,
        onSignOut = onSignOut,
        onRecordReading = onRecordReading,
        onStartPatrol = onStartPatrol,
        onLoadPostOrder = onLoadPostOrder,
        onScanPayload = onScanPayload,
        onCompletePatrol = onCompletePatrol,
        onToggleQr = onToggleQr,
        onToggleFormItem = onToggleFormItem,
        onConfirmForm = onConfirmForm,
        onCancelForm = onCancelForm,
        porterActions = porterActions,
        actions = actions,
        householdActions = householdActions,
        tileLoader = tileLoader,
        logbook = logbook,
        onClockOut = onClockOut,
        onClosedShift = onClosedShift,
        onClockIn = onClockIn,
        onReportIncident = onReportIncident,
        incidentPhotos = incidentPhotos,
        patrolPoint = patrolPoint,
        wizardPhotos = wizardPhotos,
        sos = sos,
        residentSos = residentSos,
        onRequestPassage = onRequestPassage,
        onOpenDoor = onOpenDoor,
        onRemoveVisitor = onRemoveVisitor,
        threads = threads,
        threadActions = threadActions,
        roundPick = roundPick,
        faceActions = faceActions,
        overrides = overrides,
        onRetryClockOut = onRetryClockOut,
        onRefreshDar = onRefreshDar,
        onDismissClosedShift = onDismissClosedShift,
    )
}

@Composable
internal fun LocationFixCard(fix: LocationFix, message: String, onFindLocation: (LocationFix) -> Unit) {
    GuardCard(tone = Tone.Warn) {
        LocationFixContent(fix = fix, message = message, onFindLocation = onFindLocation)
    }
}

/**
 * Avisos del turno: corte o regreso del servidor, red limitada, errores,
 * trabajo retenido sin enviar, ubicación y mensajes de estado.
 */
@Composable
internal fun Notices(
    state: DutyUiState,
    network: NetworkState,
    now: OffsetDateTime,
    onFindLocation: (LocationFix) -> Unit,
) {
    val compactNotices = LocalCompactNotices.current
    // A null result means no server notice.
    val outage = ServerLinkRules.notice(
        state.serverLink,
        network,
        now.toInstant().toEpochMilli(),
        ChileTime.ZONE,
    )
    if (outage != null) {
        if (compactNotices) {
            NoticeLine(
                line = outage.line,
                tone = outage.tone,
            )
        } else {
            Banner(
                title = outage.title,
                message = outage.body,
                tone = outage.tone,
            )
        }
    }
    // Con el servidor caído el aviso anterior ya cubre la red: no se apilan dos
    // mensajes sobre lo mismo.
    if (
        network == NetworkState.Limited &&
        (outage == null || state.serverLink !is ServerLink.Unreachable)
    ) {
        val offline = when (network) {
            NetworkState.Limited -> "Red sin internet verificado"

            NetworkState.Offline -> "Sin conexión en el teléfono"

            else -> null
        }
        if (offline != null) {
            if (compactNotices) {
                NoticeLine(
                    line = offline,
                    tone = Tone.Warn,
                )
            } else {
                Banner(
                    title = offline,
                    message = "Lo que registres queda en cola en el teléfono, sin " +
                        "confirmar, hasta que el servidor responda.",
                    tone = Tone.Warn,
                )
            }
        }
    }
    val errorMessage = state.errorMessage
    if (errorMessage != null) {
        if (compactNotices) {
            NoticeLine(
                line = "Requiere atención · $errorMessage",
                tone = Tone.Danger,
            )
        } else {
            Banner(
                title = "Requiere atención",
                message = errorMessage,
                tone = Tone.Danger,
            )
        }
    }

    // El trabajo retenido sigue vigente solo si cada uno de sus turnos no está
    // terminado y sigue en curso.
    val heldUnsent = state.heldUnsent
    val nowLocal = OffsetDateTime.now()
    // With no held shift ids, all() is true. A shift counts as open only if it is not finished and
    // appears in myShifts with endsAt still ahead. An id missing from myShifts makes the held work
    // count as no longer current.
    val shiftsStillOpen = heldUnsent.shiftIds.all { shiftId ->
        shiftId !in state.finishedShiftIds && state.myShifts.any { it.id == shiftId && it.endsAt.isAfter(nowLocal) }
    }
    val heldNote = heldWorkUnsent(heldUnsent, shiftsStillOpen)
    if (heldNote != null) {
        Banner(title = "Sin enviar", message = heldNote, tone = Tone.Warn)
    }
    val fix = locationFix(state)
    if (fix != null) {
        LocationFixCard(
            fix = fix,
            message = if (fix == LocationFix.Switch && state.phase == ShiftPhase.OffDuty) {
                "La ubicación del teléfono está apagada: actívala y toca «Empezar turno»."
            } else {
                fix.line
            },
            onFindLocation = onFindLocation,
        )
    }
    val pointNotice = state.pointNotice
    if (pointNotice != null) {
        Banner(
            title = "Punto fuera de rango",
            message = pointNotice,
            tone = Tone.Warn,
        )
    }
    // In compact mode the status line is dropped while an error is showing, so only the error line
    // appears.
    val visibleStatus = state.statusMessage?.takeUnless { compactNotices && errorMessage != null }
    if (visibleStatus != null) {
        InsetItem {
            StatusMessage(compactNotices = compactNotices, message = visibleStatus)
        }
    }
}

/**
 * Contenedor del turno en curso: navegación entre lugares, SOS, entrega de
 * turno y hoja de despachos.
 */
@Composable
internal fun OnDutyShell(
    state: DutyUiState,
    tileLoader: TileLoader?,
    now: OffsetDateTime,
    logbook: LogbookActions,
    network: NetworkState,
    paperMode: Boolean,
    topBar: @Composable () -> Unit,
    onFlushOutbox: () -> Unit,
    onSignOut: () -> Unit,
    onRecordReading: (RoundRef) -> Unit,
    onSaveHandover: (HandoverNote, Boolean) -> Unit,
    onLoadPostOrder: () -> Unit,
    onAckPostOrder: () -> Unit,
    ronda: RondaActions,
    onStartPatrol: () -> Unit,
    onReportIncident: (IncidentType, String, String?) -> Unit,
    incidentPhotos: IncidentPhotoActions,
    patrolPoint: PatrolPointActions,
    wizardPhotos: IncidentPhotoActions,
    sos: SosActions,
    residentSos: ResidentSosActions,
    gate: GateActions,
    onRequestPassage: (BoxRef, BoxActions?) -> Unit,
    onOpenDoor: (DoorRef, BoxActions?, String?) -> Unit,
    onRemoveVisitor: (Long) -> Unit,
    threads: ThreadsUiState,
    threadActions: ThreadActions,
) {
    // Porteria is the starting place. The place is restored after the activity is recreated.
    val place = rememberSaveable { mutableStateOf(DutyPlace.Porteria) }
    val roundMap = rememberRoundMapUi()
    // This runs on first composition too, so the round map always learns the starting place.
    LaunchedEffect(place.value) {
        roundMap.onPlaceChanged(place.value)
    }
    val navigationCount = rememberSaveable { mutableIntStateOf(0) }
    val siteMenuOpen = rememberSaveable { mutableStateOf(false) }
    val morePage = rememberSaveable { mutableIntStateOf(0) }
    val handoverOpen = rememberSaveable { mutableStateOf(false) }
    val dispatchSheetOpen = rememberSaveable { mutableStateOf(false) }
    val dispatchSheetSeen = rememberSaveable { mutableStateOf(false) }
    val sosTarget = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedRoundId = rememberSaveable { mutableStateOf<String?>(null) }
    val roundStep = rememberSaveable { mutableIntStateOf(0) }
    val roundReturnPlace = rememberSaveable { mutableStateOf<DutyPlace?>(null) }
    val threadTab = rememberSaveable { mutableIntStateOf(0) }
    val logbookEntryId = rememberSaveable { mutableStateOf<String?>(null) }
    val logbookScroll = rememberSaveable { mutableIntStateOf(0) }

    // This remembers the current place as where to return after the round, but does not change the
    // place.
    val openRound: (String, Int) -> Unit = { roundId, step ->
        selectedRoundId.value = roundId
        roundStep.intValue = step
        roundReturnPlace.value = place.value
    }
    // This sets the place directly and does not bump navigationCount.
    val openLogbookEntry: (String?) -> Unit = { entryId ->
        logbookEntryId.value = entryId
        logbookScroll.intValue = 0
        place.value = DutyPlace.Logbook
    }
    // Every call bumps navigationCount, even when the target is the current place. Going to
    // Logbook this way also clears the selected entry and resets its scroll.
    val goTo: (DutyPlace) -> Unit = { target ->
        if (target == DutyPlace.Logbook) openLogbookEntry(null)
        place.value = target
        navigationCount.intValue += 1
    }
    val showHome: () -> Unit = { goTo(DutyPlace.Porteria) }
    // Rounds cannot be opened while off duty.
    val openRonda: () -> Unit = {
        if (state.phase != ShiftPhase.OffDuty) ronda.onOpen(place.value)
    }

    // Atrás vuelve a la portería desde cualquier otro lugar.
    val backTo = if (place.value == DutyPlace.Porteria) null else DutyPlace.Porteria
    // Back is intercepted only away from Porteria. At Porteria the system handles it.
    BackHandler(enabled = backTo != null) {
        if (place.value != DutyPlace.Porteria) goTo(DutyPlace.Porteria)
    }

    // The handover closes before the scan is recorded against the current place. Opening the round
    // afterwards does nothing while off duty.
    val onPointScanned: (String) -> Unit = { pointId ->
        handoverOpen.value = false
        patrolPoint.onScanned(pointId, place.value)
        openRonda()
    }
    // The handover and the dispatch sheet close and any earlier target is dropped, so SOS never
    // opens underneath another sheet.
    val openSos: (Boolean) -> Unit = { fromOverlay ->
        handoverOpen.value = false
        dispatchSheetOpen.value = false
        sosTarget.value = null
        sos.onOpen(state, fromOverlay)
    }
    ProvideSosToOverlays { openSos(true) }
    // The target must be passed to onClose before it is cleared.
    val closeSos: () -> Unit = {
        sos.onClose(state, sosTarget.value)
        sosTarget.value = null
    }
    // Only a phone with no connection counts as offline here. Limited does not.
    val offline = network == NetworkState.Offline
    val pageStates = rememberSaveableStateHolder()
    // The elapsed-realtime clock is monotonic, so changing the wall clock does not move this
    // value.
    val locationNote = reportLocationNote(state, SystemClock.elapsedRealtimeNanos())
    // Each new non-null count jumps to the logbook. A null count leaves the place as it is.
    LaunchedEffect(state.pushOpenCount) {
        if (state.pushOpenCount != null) goTo(DutyPlace.Logbook)
    }
    val header: @Composable () -> Unit = {
        topBar()
        ResidentSosStrip(state = state, actions = residentSos)
    }

    val ime = WindowInsets.ime
    val density = LocalDensity.current
    // Con el teclado abierto en pantallas bajas queda poco espacio para el contenido.
    val keyboardCoversScreen = ime.getBottom(density) > 0 &&
        LocalConfiguration.current.screenHeightDp < 480
    // The same hosts are kept across recompositions and handed to children through the composition
    // locals below.
    val dockHost = remember { DockHost() }
    val navBarHost = remember { NavBarHost() }

    // The handover is shown only on Porteria, More and Logbook. Elsewhere handoverOpen stays true,
    // so it reappears when the guard returns to one of those places.
    val showHandover = handoverOpen.value && (
        place.value == DutyPlace.Porteria ||
            place.value == DutyPlace.More ||
            place.value == DutyPlace.Logbook
        )
    // In order: cancel closes both sheets and cancels with the current target; the next control
    // opens SOS as from the overlay only while the server is unreachable; the last always opens it
    // as not from the overlay.
    val sosControls = SosControls(
        {
            dispatchSheetOpen.value = false
            handoverOpen.value = false
            sos.onCancel(sosTarget.value)
        },
        { openSos(state.serverLink is ServerLink.Unreachable) },
        { openSos(false) },
    )
    // The handover draft survives recreation. The effect also runs on first composition, so a
    // closed handover is saved once at start and again each time it stops being shown. The flag
    // says whether the shift is already off duty.
    val handover = rememberSaveable(stateSaver = HandoverNote.Saver) { mutableStateOf(HandoverNote()) }
    LaunchedEffect(showHandover) {
        if (!showHandover) onSaveHandover(handover.value, state.phase == ShiftPhase.OffDuty)
    }
    CompositionLocalProvider(
        LocalDockHost provides dockHost,
        LocalNavBarHost provides navBarHost,
    ) {
        OnDutyShellContent(
            keyboardCoversScreen = keyboardCoversScreen,
            state = state,
            now = now,
            network = network,
            place = place,
            sosControls = sosControls,
            showHandover = showHandover,
            navBarHost = navBarHost,
            goTo = goTo,
            sosTarget = sosTarget,
            dockHost = dockHost,
            pageStates = pageStates,
            paperMode = paperMode,
            sos = sos,
            closeSos = closeSos,
            locationNote = locationNote,
            offline = offline,
            tileLoader = tileLoader,
            dispatchSheetSeen = dispatchSheetSeen,
            dispatchSheetOpen = dispatchSheetOpen,
            openRonda = openRonda,
            openRound = openRound,
            onFlushOutbox = onFlushOutbox,
            threads = threads,
            onPointScanned = onPointScanned,
            onSignOut = onSignOut,
            incidentPhotos = incidentPhotos,
            onReportIncident = onReportIncident,
            siteMenuOpen = siteMenuOpen,
            morePage = morePage,
            header = header,
            navigationCount = navigationCount,
            logbook = logbook,
            handover = handover,
            handoverOpen = handoverOpen,
            onLoadPostOrder = onLoadPostOrder,
            onStartPatrol = onStartPatrol,
            threadTab = threadTab,
            gate = gate,
            threadActions = threadActions,
            selectedRoundId = selectedRoundId,
            roundStep = roundStep,
            roundReturnPlace = roundReturnPlace,
            onAckPostOrder = onAckPostOrder,
            roundMap = roundMap,
            ronda = ronda,
            patrolPoint = patrolPoint,
            wizardPhotos = wizardPhotos,
            showHome = showHome,
            logbookEntryId = logbookEntryId,
            logbookScroll = logbookScroll,
            onRecordReading = onRecordReading,
        )
    }
    if (dispatchSheetOpen.value) {
        // Only dispatches not yet tied to an incident are listed.
        val openDispatches = state.dispatches.filter { it.incidentId == null }
        val hasOpenTasks = visibleTasks(
            now = OffsetDateTime.now(),
            tasks = state.tasks,
            pendingInstanceIds = state.pendingTaskInstanceIds,
        ).isNotEmpty()
        // These keys re-run the effect whenever one of the three conditions changes. The sheet
        // then closes by itself as soon as it has no open dispatch, no stale inbox and no visible
        // task.
        LaunchedEffect(
            dispatchSheetOpen.value,
            openDispatches.isNotEmpty(),
            state.dispatchInboxStale,
            hasOpenTasks,
        ) {
            // The sheet counts as seen on every run, including the run that closes it straight
            // away.
            dispatchSheetSeen.value = true
            if (openDispatches.isEmpty() && !state.dispatchInboxStale && !hasOpenTasks) {
                dispatchSheetOpen.value = false
            }
        }
        GuardSheet({ dispatchSheetOpen.value = false }, false) {
            DispatchSheetContent(
                dispatchSheetOpen = dispatchSheetOpen,
                openRonda = openRonda,
                state = state,
                goTo = goTo,
                place = place,
                threads = threads,
                dispatches = openDispatches,
                onRequestPassage = onRequestPassage,
                onOpenDoor = onOpenDoor,
                onRemoveVisitor = onRemoveVisitor,
            )
        }
    }
}

@Composable
internal fun ScreenHeightPage(content: @Composable () -> Unit) = BoxWithConstraints(Modifier.fillMaxSize()) {
    // The page is at least as tall as the available height and never under 360dp. With 300dp
    // available, the page is 360dp and the outer scroll takes the 60dp overflow.
    Box(Modifier.heightIn(min = maxOf(maxHeight, SCREEN_PAGE_MIN_HEIGHT))) {
        content()
    }
}

@Composable
internal fun ScrollArea(
    message: String?,
    compactNotices: Boolean,
    insets: WindowInsets,
    modifier: Modifier,
    scrollKey: Int = 0,
    top: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val outerScroll = rememberScrollState()

    // This jumps back to the top when a non-null message appears or scrollKey changes, so a new
    // banner at the top is not scrolled out of view. Compact notices skip the jump.
    LaunchedEffect(message, scrollKey) {
        if (message != null && !compactNotices) outerScroll.animateScrollTo(0)
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(outerScroll)
            .windowInsetsPadding(insets),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Content is capped at 680dp wide and centred by the outer column, with 16dp between
        // items.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .padding(start = 16.dp, top = top, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

@Composable
internal fun TaskPage(
    state: DutyUiState,
    compactNotices: Boolean,
    scrollKey: Int = 0,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Task pages add no window insets, and their content starts TASK_TOP below the top edge.
    ScrollArea(
        message = state.errorMessage,
        compactNotices = compactNotices,
        insets = WindowInsets(0, 0, 0, 0),
        modifier = Modifier.fillMaxSize(),
        scrollKey = scrollKey,
        top = TASK_TOP,
        content = content,
    )
}
