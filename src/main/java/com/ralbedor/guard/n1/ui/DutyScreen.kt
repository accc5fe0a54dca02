package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.DispatchDto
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
import com.ralbedor.guard.n1.ui.simple.AssistantStrip
import com.ralbedor.guard.n1.ui.simple.DockHost
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.SettingsButton
import com.ralbedor.guard.n1.ui.simple.ParcelActions
import com.ralbedor.guard.n1.ui.simple.LocalDockHost
import com.ralbedor.guard.n1.ui.simple.LocalNavBarHost
import com.ralbedor.guard.n1.ui.simple.NavBarHost
import com.ralbedor.guard.n1.ui.simple.RondaActions
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.incident.IncidentStatus
import com.ralbedor.guard.n1.location.LocationPermissionLevel
import com.ralbedor.guard.n1.residentsos.ResidentSosAckState
import com.ralbedor.guard.n1.ui.simple.ClockOutSheet
import com.ralbedor.guard.n1.ui.simple.NavDestination
import com.ralbedor.guard.n1.ui.simple.RoundMapUi
import com.ralbedor.guard.n1.ui.simple.openTaskCount
import java.time.Instant
import java.time.ZoneId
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
    onClockIn: (Boolean) -> Unit,
    onClockOut: (HandoverNote) -> Unit,
    onRetryClockOut: () -> Unit,
    onClosedShift: (HandoverNote, Boolean) -> Unit,
    shiftNote: suspend (() -> Unit) -> String?,
    onFindLocation: () -> Unit,
    onReloadSite: () -> Unit,
    onChooseSite: (String) -> Unit,
    onLoadPostOrder: () -> Unit,
    onAckPostOrder: () -> Unit,
    onRefreshDar: () -> Unit,
    onDismissClosedShift: () -> Unit,
    onSignOut: () -> Unit,
    onStartPatrol: () -> Unit,
    onScanPayload: (String, String) -> Unit,
    onFlushOutbox: () -> Unit,
    onCompletePatrol: () -> Unit,
    onToggleQr: (String) -> Unit,
    onToggleFormItem: (String, String) -> Unit,
    onConfirmForm: () -> Unit,
    onCancelForm: () -> Unit,
    onReportIncident: (String, String, List<CapturedPhoto>) -> Unit,
    porterActions: PorteriaActions,
    onRequestPassage: (DispatchDto, String) -> Unit,
    onOpenDoor: (DispatchDto, String, String) -> Unit,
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
    parcelActions: ParcelActions,
    onRecordReading: (String) -> Unit,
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
        onFindLocation = onFindLocation,
        onChooseSite = onChooseSite,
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
        parcelActions = parcelActions,
        tileLoader = tileLoader,
        logbook = logbook,
        onClockOut = onClockOut,
        onClosedShift = onClosedShift,
        shiftNote = shiftNote,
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
    ).content()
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
    val outage = serverNotice(state.serverLink, network, ChileTime.ZONE)
    if (outage != null) {
        if (compactNotices) {
            NoticeLine(
                line = outage.line,
                tone = outage.tone,
            )
        } else {
            Banner(
                title = outage.title,
                message = outage.body.orEmpty(),
                tone = outage.tone,
            )
        }
    }
    // Con el servidor caído el aviso anterior ya cubre la red: no se apilan dos
    // mensajes sobre lo mismo.
    if (
        (network == NetworkState.Limited || network == NetworkState.Offline) &&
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
    val nowLocal = now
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


/** What keeps the phone from giving the shift a location, and what the guard can do about it. */
internal enum class LocationFix(val line: String, val action: String) {
    /** Location services are off. */
    Switch("La ubicación del teléfono está apagada: actívala.", "Activar ubicación"),

    /** The app may not read the location. */
    Permission("Guardia no tiene permiso de ubicación.", "Dar permiso"),

    /** Android no longer shows the permission request: only Settings can grant it. */
    Settings("Android ya no muestra el pedido de ubicación: actívala en Ajustes.", "Abrir ajustes"),

    /** Only the approximate location is allowed. */
    Precise("Guardia solo tiene tu ubicación aproximada: activa «Ubicación precisa».", "Usar ubicación precisa"),
}

/** The location problem to show, most blocking first, or null when location can be read. */
internal fun locationFix(state: DutyUiState): LocationFix? = when {
    state.locationPermission == LocationPermissionLevel.None && state.locationDialogBlocked -> LocationFix.Settings
    state.locationPermission == LocationPermissionLevel.None -> LocationFix.Permission
    !state.locationServicesOn -> LocationFix.Switch
    state.locationPermission == LocationPermissionLevel.Approximate -> LocationFix.Precise
    else -> null
}

/** The fix card's message and its button, which hands the fix to [onFindLocation]. */
@Composable
internal fun LocationFixContent(fix: LocationFix, message: String, onFindLocation: (LocationFix) -> Unit) {
    Text(message, style = MaterialTheme.typography.bodyLarge)
    SecondaryButton(fix.action, true, { onFindLocation(fix) })
}

/** A notice as one line in the colours of [tone], for compact notices. */
@Composable
internal fun NoticeLine(line: String, tone: Tone) {
    val colors = tone.colors()
    Text(
        line,
        Modifier.fillMaxWidth().background(colors.container, MaterialTheme.shapes.small).padding(horizontal = GuardSpace.md, vertical = GuardSpace.xs),
        color = colors.onContainer,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Indents an item to the notices' inner margin. */
@Composable
internal fun InsetItem(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(horizontal = GuardSpace.xs)) { content() }
}

/** The status message: one line in compact mode, else a body paragraph. */
@Composable
internal fun StatusMessage(compactNotices: Boolean, message: String) {
    Text(
        message,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = if (compactNotices) 1 else Int.MAX_VALUE,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The server notice: an outage while the server cannot be reached (on a phone that has network),
 * or its return after one. Null when there is nothing to say.
 */
internal fun serverNotice(link: ServerLink, network: NetworkState, zone: ZoneId): OutageNotice? = when (link) {
    is ServerLink.Unreachable -> if (network == NetworkState.Offline) {
        null
    } else {
        val since = Instant.ofEpochMilli(link.sinceMs).atZone(zone).format(ServerLinkRules.HOUR)
        ServerLinkRules.notice(
            "Sin servidor desde las $since",
            "Lo que registres queda en el teléfono hasta que el servidor responda. Para una emergencia, SOS por teléfono.",
        )
    }
    is ServerLink.Restored -> {
        val at = Instant.ofEpochMilli(link.atMs).atZone(zone).format(ServerLinkRules.HOUR)
        OutageNotice("Servidor de vuelta", "Responde desde las $at.", Tone.Ok, "Servidor de vuelta · $at")
    }
    else -> null
}

/** Resident SOS alerts still ringing at this site: each with its acknowledgement. */
@Composable
internal fun ResidentSosStrip(state: DutyUiState, actions: ResidentSosActions) {
    state.residentSosOnDuty.filter { it.ackState == ResidentSosAckState.Ringing }.forEach { alert ->
        GuardCard(tone = Tone.Danger) {
            Text("SOS de residente · ${alert.title}", style = MaterialTheme.typography.titleMedium)
            if (alert.instructions.isNotBlank()) Text(alert.instructions, style = MaterialTheme.typography.bodyMedium)
            PrimaryButton("Recibido", true, { actions.acknowledge(alert) }, danger = true)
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
    notices: @Composable () -> Unit,
    onSettings: () -> Unit,
    onAssistant: (() -> Unit)?,
    onClockOut: (HandoverNote) -> Unit,
    onSaveHandover: (HandoverNote, Boolean) -> Unit,
    shiftNote: suspend (() -> Unit) -> String?,
    onRetryClockIn: () -> Unit,
    onFlushOutbox: () -> Unit,
    onAckPostOrder: () -> Unit,
    ronda: RondaActions,
    onReportIncident: (String, String, List<CapturedPhoto>) -> Unit,
    incidentPhotos: IncidentPhotoActions,
    patrolPoint: PatrolPointActions,
    wizardPhotos: IncidentPhotoActions,
    sos: SosActions,
    residentSos: ResidentSosActions,
    gate: GateActions,
    parcel: ParcelActions,
    onRequestPassage: (DispatchDto, String) -> Unit,
    onOpenDoor: (DispatchDto, String, String) -> Unit,
    onRemoveVisitor: (Long) -> Unit,
    onRecordReading: (String) -> Unit,
    threads: ThreadsUiState,
    threadActions: ThreadActions,
    roundPick: RoundPickActions,
) {
    // Porteria is the starting place. The place is restored after the activity is recreated.
    val place = rememberSaveable { mutableStateOf(DutyPlace.Porteria) }
    val roundMap = remember { RoundMapUi() }
    // Collapses the round map whenever the guard leaves the round; this runs on first composition
    // too.
    LaunchedEffect(place.value) { ShiftPlaceEffect(roundMap, place).run() }
    val clockOutAsk = rememberSaveable { mutableStateOf(false) }
    val dispatchSheetOpen = rememberSaveable { mutableStateOf(false) }
    val dispatchSheetSeen = rememberSaveable { mutableStateOf(false) }
    val sosOpen = rememberSaveable { mutableStateOf(false) }

    val goTo: (DutyPlace) -> Unit = { target -> place.value = target }

    // Atrás vuelve a la portería desde cualquier otro lugar. At Porteria the system handles it.
    BackHandler(enabled = place.value != DutyPlace.Porteria && !sosOpen.value) {
        goTo(DutyPlace.Porteria)
    }

    // The clock-out sheet and the dispatch sheet close, so SOS never opens underneath another
    // sheet.
    val openSos: () -> Unit = {
        clockOutAsk.value = false
        dispatchSheetOpen.value = false
        sosOpen.value = true
    }
    ProvideSosToOverlays(openSos)
    val closeSos: () -> Unit = { sosOpen.value = false }
    // Holding the band's button arms the SOS and opens its page; a short tap only opens the page.
    val sosControls = SosControls(
        onHeld = {
            openSos()
            sos.start()
        },
        onTap = openSos,
        onOpen = openSos,
    )
    val pageStates = rememberSaveableStateHolder()

    val ime = WindowInsets.ime
    val density = LocalDensity.current
    // Con el teclado abierto en pantallas bajas queda poco espacio para el contenido.
    val keyboardCoversScreen = ime.getBottom(density) > 0 &&
        LocalConfiguration.current.screenHeightDp < 480
    // The same hosts are kept across recompositions and handed to children through the composition
    // locals below.
    val dockHost = remember { DockHost() }
    val navBarHost = remember { NavBarHost() }

    // The handover draft survives recreation. The effect also runs on first composition, so a
    // closed clock-out sheet saves the draft once at start and again each time it closes. The flag
    // says whether the shift is already off duty.
    val handover = rememberSaveable(stateSaver = HandoverNote.Saver) { mutableStateOf(HandoverNote()) }
    // An empty note on the open sheet asks the assistant for its draft, kept unless the guard typed meanwhile.
    LaunchedEffect(clockOutAsk.value) {
        if (!clockOutAsk.value) {
            onSaveHandover(handover.value, state.phase == ShiftPhase.OffDuty)
        } else if (handover.value.text.isBlank()) {
            val draft = shiftNote { handover.value = handover.value.copy(asking = true) }
            handover.value = if (draft != null && handover.value.text.isBlank()) HandoverNote(draft, NoteBy.Assistant) else handover.value.copy(asking = false)
        }
    }
    // Badges appear only for positive counts: pending parcels on ENCOMIENDA; open tasks plus an
    // unacknowledged post order on MAS.
    val badges = buildMap<NavDestination, String> {
        state.parcels.pending.size.takeIf { it > 0 }?.also { put(NavDestination.ENCOMIENDA, it.toString()) }
        val order = state.postOrder
        val more = openTaskCount(state, now) + if (order != null && !order.acked && state.postOrderAckRecords.none { it.orderId == order.id }) 1 else 0
        more.takeIf { it > 0 }?.also { put(NavDestination.MAS, it.toString()) }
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
            showClockOut = clockOutAsk.value,
            navBarHost = navBarHost,
            goTo = goTo,
            sosOpen = sosOpen.value,
            dockHost = dockHost,
            pageStates = pageStates,
            badges = badges,
            onQueue = { goTo(DutyPlace.PorEnviar) },
            sosPage = {
                TaskPage(state, paperMode) {
                    SosPanel(state, sos, state.fenceLabel, staleLocation = state.gpsFix == null, onClose = closeSos)
                }
            },
            clockOut = {
                ClockOutSheet(
                    state,
                    handover.value,
                    { handover.value = it },
                    {
                        // clockOutAsk is cleared before onClockOut runs. The note passed on is the
                        // latest one stored by the sheet's edit callback.
                        clockOutAsk.value = false
                        onClockOut(handover.value)
                    },
                    { clockOutAsk.value = false },
                )
            },
        ) { current ->
            OnDutyPlaceContent(
                current = current,
                state = state,
                now = now,
                network = network,
                paperMode = paperMode,
                goTo = goTo,
                notices = {
                    ResidentSosStrip(state, residentSos)
                    notices()
                    // "Más" carries the assistant's strip, whose chevron opens the assistant sheet.
                    if (current == DutyPlace.More) AssistantStrip(null, null, {}, {}, onAssistant, enabled = !state.busy)
                    // On duty the settings open from "Más": the band leaves them out to give the site's name room.
                    if (current == DutyPlace.More) SettingsButton(onSettings)
                },
                tileLoader = tileLoader,
                roundMap = roundMap,
                ronda = ronda,
                patrolPoint = patrolPoint,
                wizardPhotos = wizardPhotos,
                incidentPhotos = incidentPhotos,
                onReportIncident = onReportIncident,
                logbook = logbook,
                gate = gate,
                parcel = parcel,
                threads = threads,
                threadActions = threadActions,
                onAckPostOrder = onAckPostOrder,
                onFlushOutbox = onFlushOutbox,
                onRetryClockIn = onRetryClockIn,
                onAskClockOut = { clockOutAsk.value = true },
                onOpenTasks = { dispatchSheetOpen.value = true },
            )
        }
    }
    if (dispatchSheetOpen.value) {
        // Only dispatches not yet tied to an incident are listed.
        val openDispatches = state.dispatches.filter { it.incidentId == null }
        val hasOpenTasks = openTaskCount(state, now) > 0
        // These keys re-run the effect whenever one of the conditions changes. The sheet then
        // closes by itself as soon as it has no open dispatch, no stale inbox and no open task.
        LaunchedEffect(dispatchSheetOpen.value, openDispatches.isNotEmpty(), state.dispatchInboxStale, hasOpenTasks) {
            // The sheet counts as seen on every run, including the run that closes it straight away.
            dispatchSheetSeen.value = true
            if (openDispatches.isEmpty() && !state.dispatchInboxStale && !hasOpenTasks) {
                dispatchSheetOpen.value = false
            }
        }
        GuardSheet({ dispatchSheetOpen.value = false }, false) {
            DispatchInbox(
                dispatches = openDispatches,
                busy = state.busy,
                onAction = onRequestPassage,
                stale = state.dispatchInboxStale,
                onClose = onOpenDoor,
                error = state.errorMessage,
            )
            // The shift's tasks, after the inbox.
            TasksCard(state, onRecordReading)
        }
    }
    // Drawn after the shell so the dialog sits above it. It exists only in working phases.
    RoundPickerDialog(state, roundPick)
    // On duty, the ask to let a resident SOS show over the lock screen, once per session.
    FullScreenIntentAsk(state)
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
