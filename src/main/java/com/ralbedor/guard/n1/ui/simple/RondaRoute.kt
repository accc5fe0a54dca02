/*
 * Renders the patrol round screen in Compose: a header with notices, a map built from the round's
 * checkpoints, the action for the current stop, the list of stops and a bottom dock. RondaRoute
 * picks one of three layouts from the same DutyUiState: an expanded map, an idle panel when there
 * is no live progress, or the live round. Taps are forwarded to the RondaActions and
 * PatrolPointActions callbacks; RoundMapUi is the only state these composables write. Map markers
 * come from the live stops when a round is running, and otherwise from the route's checkpoints,
 * keeping marks from a completed or closing patrol of that route. stopStage turns a checkpoint
 * into Confirmed or Queued, and the markers, point rows and RondaToast all read it.
 */
package com.ralbedor.guard.n1.ui.simple

import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.ui.semantics.Role
import com.ralbedor.guard.n1.postorder.CheckpointActionForm
import com.ralbedor.guard.n1.scan.QrScanPreview
import com.ralbedor.guard.n1.ui.PrimaryButton
import com.ralbedor.guard.n1.ui.SecondaryButton
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.location.reportPoint
import com.ralbedor.guard.n1.map.LatLng
import com.ralbedor.guard.n1.map.MapPoint
import com.ralbedor.guard.n1.map.PointMark
import com.ralbedor.guard.n1.map.RoundMapModel
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.PatrolProgress
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.patrol.PatrolStop
import com.ralbedor.guard.n1.patrol.StopStatus
import com.ralbedor.guard.n1.scan.NfcRadio
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardCard
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.CheckpointPhotoSection
import com.ralbedor.guard.n1.ui.IncidentPhotoActions
import com.ralbedor.guard.n1.ui.LocalCompactNotices
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.PatrolPointActions
import com.ralbedor.guard.n1.ui.RoundClose
import com.ralbedor.guard.n1.ui.SosStep
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors
import com.ralbedor.guard.n1.ui.liveProgress
import com.ralbedor.guard.n1.ui.nextStop
import com.ralbedor.guard.n1.ui.roundClose
import java.time.OffsetDateTime
import kotlin.math.roundToInt

@Composable
private fun CameraStop(checkpoint: Checkpoint, onQr: (String) -> Unit) {
    // The camera opens on the button and closes with the first code it reads.
    var open by remember(checkpoint.id) { mutableStateOf(false) }
    StopCard(space = GuardSpace.lg) {
        NextPointName(checkpoint.name)
        if (open) {
            // open is cleared before the payload is forwarded, so the preview leaves composition
            // on the next recomposition; the payload reaches onQr unchanged.
            QrScanPreview(
                onQr = { payload ->
                    open = false
                    onQr(payload)
                },
                modifier = Modifier.fillMaxWidth().height(240.dp),
            )
        } else {
            BigAction(
                label = "Tomar foto",
                icon = R.drawable.ic_check,
                onClick = { open = true },
                modifier = Modifier.fillMaxWidth(),
                style = BigActionStyle.Primary,
                iconAbove = false,
            )
        }
    }
}

/** The checkpoint's checklist: each item a checkbox, the form's refusal, then cancel and confirm. */
@Composable
private fun PostOrderFlow(
    form: CheckpointActionForm,
    state: DutyUiState,
    checkpointPhoto: IncidentPhotoActions,
    actions: RondaActions,
) {
    // The layout runs top to bottom: title, checklist rows, photo section, any error, then the
    // buttons.
    Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
        Text(
            text = form.checkpointName,
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // The whole row is toggleable with Role.Checkbox, so tapping the label also toggles.
        // onValueChange ignores the new value and asks actions.toggleFormItem to flip the item by
        // id and label. The checked mark comes back only through a new form in the next state.
        form.items.forEach { item ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = GuardSize.touch)
                        .toggleable(
                            value = item.checked,
                            role = Role.Checkbox,
                            onValueChange = { actions.toggleFormItem(item.itemId, item.label) },
                        ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            ) {
                // onCheckedChange is null so the box is display-only; the row handles input, and
                // accessibility sees a single control.
                Checkbox(checked = item.checked, onCheckedChange = null)
                // Required items get a trailing asterisk, so a required item labelled "Luces"
                // reads "Luces *".
                Text(text = if (item.required) "${item.label} *" else item.label)
            }
        }
        // The checkpoint photo section sits between the checklist and the error, using the same
        // state and photo callbacks as the caller.
        CheckpointPhotoSection(state, checkpointPhoto)
        // The error text shows only while actionError is non-null, just above the buttons.
        state.actionError?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        // Both buttons share the row equally through weight(1f). Both are disabled while
        // actionSaving is true, so cancel or confirm cannot be tapped again during a save.
        Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
            SecondaryButton("Cancelar", !state.actionSaving, actions.cancelForm, Modifier.weight(1f))
            PrimaryButton("Confirmar", !state.actionSaving, actions.confirmForm, Modifier.weight(1f))
        }
    }
}

@Composable
private fun GpsStopInfo(
    state: DutyUiState,
    checkpoint: Checkpoint,
) {
    // The clock is read during composition, so the distance shown changes only when this
    // composable recomposes.
    val stopDistance = SosStep.nextStopDistance(state, SystemClock.elapsedRealtimeNanos())
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = "Siguiente",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = checkpoint.name,
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        when {
            // There are three outcomes. With no distance, a warning chip reads "Sin ubicación".
            // Inside the range, an ok chip shows just the meters. Outside it, a warning chip is
            // prefixed "Lejos". Both distance chips set a contentDescription that spells out
            // "metros", so screen readers do not read the bare "m".
            stopDistance == null -> StatusChip("Sin ubicación", R.drawable.ic_location_off, Tone.Warn)
            // After the null branch above, stopDistance is smart-cast to non-null here.
            stopDistance.inside ->
                StatusChip(
                    "${stopDistance.meters} m",
                    R.drawable.ic_my_location,
                    Tone.Ok,
                    modifier = Modifier.semantics { contentDescription = "${stopDistance.meters} metros" },
                )
            else ->
                StatusChip(
                    "Lejos · ${stopDistance.meters} m",
                    R.drawable.ic_my_location,
                    Tone.Warn,
                    modifier = Modifier.semantics { contentDescription = "${stopDistance.meters} metros" },
                )
        }
    }
}

@Composable
private fun MarkAction(
    state: DutyUiState,
    actions: PatrolPointActions,
) {
    // Marking is disabled while state.busy is true. minSize 80.dp makes this the largest target in
    // the expanded-map layout.
    BigAction(
        label = "Marcar",
        icon = R.drawable.ic_check,
        onClick = actions.mark,
        modifier = Modifier.fillMaxWidth(),
        style = BigActionStyle.Primary,
        iconAbove = false,
        enabled = !state.busy,
        minSize = 80.dp,
    )
}

@Composable
private fun NextPointName(name: String) {
    // Used by CameraStop. The name is centred and may take two lines before it is ellipsized.
    Column(
        verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Siguiente",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = name,
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Evaluated once to "Por enviar". It is the pill text for done points that are not yet Confirmed.
 */
private val POINT_TO_SEND = "por enviar".replaceFirstChar { it.uppercase() }

@Composable
private fun PointMark(
    next: Boolean,
    stage: SyncStage?,
) {
    // A null stage draws an empty ring: a thicker onSurface stroke for the next stop, or a
    // hairline outline otherwise. Any stage draws a filled disc: the ok tone with a white check
    // when Confirmed, or the warn tone with a black clock for any other stage.
    val colors = MaterialTheme.colorScheme
    val tones = LocalGuardStatus.current
    val shape = CircleShape
    // The mark is smaller than an icon button by the large spacing step, so it fits beside the row
    // text.
    val size = GuardSize.iconButton - GuardSpace.lg
    when {
        stage == null ->
            Box(
                modifier =
                    Modifier
                        .size(size)
                        .clip(shape)
                        .border(
                            width = if (next) GuardSize.stroke else GuardSize.hairline,
                            color = if (next) colors.onSurface else colors.outline,
                            shape = shape,
                        ),
            )
        else -> {
            val confirmed = stage == SyncStage.Confirmed
            Box(
                modifier =
                    Modifier
                        .size(size)
                        .clip(shape)
                        .background(if (confirmed) tones.ok else tones.warn),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(if (confirmed) R.drawable.ic_check else R.drawable.ic_schedule),
                    contentDescription = null,
                    modifier = Modifier.size(GuardSize.iconSmall),
                    tint = if (confirmed) Color.White else Color.Black,
                )
            }
        }
    }
}

@Composable
private fun PointRow(
    state: DutyUiState,
    stop: PatrolStop,
) {
    val colors = MaterialTheme.colorScheme
    val done = stop.status == StopStatus.Done
    val next = stop.status == StopStatus.Next
    val checkpoint = stop.checkpoint
    // A stage is looked up only for done stops. Next and Ahead stops get null, which makes
    // PointMark draw a ring and suppresses the sync pill below.
    val stage = if (done) state.stopStage(checkpoint.id) else null
    // The next stop's row is tinted with the accent at 8% alpha. mergeDescendants makes the row
    // one accessibility node, marked selected only for the Next stop.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.touch)
                .background(if (next) LocalGuardStatus.current.accent.copy(alpha = 0.08f) else Color.Transparent)
                .padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md)
                .semantics(mergeDescendants = true) { selected = stop.status == StopStatus.Next },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
    ) {
        // The mark uses the same next flag and stage as the rest of the row, so ring, tint and
        // pill always agree.
        PointMark(next = next, stage = stage)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        ) {
            Text(
                text = checkpoint.name,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Notes that exactly match a string in PLAIN_MARK_NOTES are dropped and any other note
            // is shown. The match is exact, so a note differing only in case is still displayed.
            val visibleNote = stop.note?.takeUnless { it in PLAIN_MARK_NOTES }
            // For a next stop with the note "puerta cerrada", the line is "Siguiente · puerta
            // cerrada". For a done stop whose note is plain, the list is empty and no line is
            // drawn.
            val line =
                listOfNotNull(
                    "Siguiente".takeIf { next },
                    visibleNote,
                ).joinToString(" · ")
            when {
                line.isNotEmpty() ->
                    Text(
                        text = line,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.onSurfaceVariant,
                    )
            }
            // The sync pill appears only when a stage was computed, that is, only for done stops.
            when (stage) {
                null -> {}
                else -> PointSync(stage)
            }
        }
    }
}

@Composable
private fun PointSync(stage: SyncStage) {
    // Confirmed uses the Ok tone and the stage's own mark word. Every other stage uses the Warn
    // tone with the "Por enviar" label.
    val confirmed = stage == SyncStage.Confirmed
    val tone = colors(if (confirmed) Tone.Ok else Tone.Warn)
    val whisper = if (confirmed) stage.mark().word else POINT_TO_SEND
    Row(
        modifier =
            Modifier
                .clip(CircleShape)
                .background(tone.container)
                .padding(horizontal = GuardSpace.sm, vertical = GuardSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.xs),
    ) {
        // The icon takes the stage directly, so it follows the stage even where the text falls
        // back to POINT_TO_SEND.
        StatusIcon(stage = stage, size = GuardSize.iconSmall)
        Text(
            text = whisper,
            style = MaterialTheme.typography.labelMedium,
            color = tone.onContainer,
        )
    }
}

/**
 * These notes are compared verbatim in PointRow; any change in wording or accents here makes them
 * visible again.
 */
private val PLAIN_MARK_NOTES =
    setOf(
        "marcado · sin confirmar",
        "confirmado por el servidor",
        "en rango · confirmado por el servidor",
    )

/**
 * The order of the early returns decides the layout. The expanded map wins first, then the idle
 * panel when progress is null, and a pending form stops before the point list and dock. The
 * default ui is remembered, so the expanded flag survives recomposition when the caller passes
 * none.
 */
@Composable
internal fun ColumnScope.RondaRoute(
    state: DutyUiState,
    now: OffsetDateTime,
    busy: Boolean,
    actions: RondaActions,
    pointActions: PatrolPointActions,
    checkpointPhoto: IncidentPhotoActions,
    onBack: () -> Unit,
    notices: @Composable ColumnScope.() -> Unit,
    ui: RoundMapUi = remember { RoundMapUi() },
) {
    // A null progress means there is no live round, and the idle layout is used further down.
    val progress = state.liveProgress()
    TaskHeader("Ronda", R.drawable.ic_route, onBack) { AyudaTap() }
    // Notices render in compact form within this screen only, since the provider covers just this
    // call.
    CompositionLocalProvider(LocalCompactNotices provides true) { notices() }
    val nextStop = state.nextStop()
    // The clock is read once per composition and passed to reportPoint when the centre is derived.
    val nanos = SystemClock.elapsedRealtimeNanos()
    val liveStops = progress?.stops
    val markers =
        when {
            // In a live round, Done stops become Confirmed or Queued through stopStage, while Next
            // and Ahead map directly. A checkpoint missing lat or lng is dropped through
            // return@mapNotNull, so the map can hold fewer points than the stop list.
            liveStops != null ->
                liveStops.mapNotNull { stop ->
                    val point = stop.checkpoint
                    val mark =
                        when (stop.status) {
                            StopStatus.Done ->
                                if (state.stopStage(point.id) == SyncStage.Confirmed) PointMark.Confirmed else PointMark.Queued
                            StopStatus.Next -> PointMark.Next
                            StopStatus.Ahead -> PointMark.Ahead
                        }
                    MapPoint(
                        point.order,
                        point.lat ?: return@mapNotNull null,
                        point.lng ?: return@mapNotNull null,
                        point.radiusM,
                        mark,
                    )
                }
            else -> {
                // Without live stops, markers come from the route's ordered checkpoints. A null
                // route yields no markers.
                val route = state.route
                // Sin ronda viva: una ronda cerrada (o cerrándose) de esta misma ruta conserva sus marcas.
                val closedPatrol =
                    state.patrol?.takeIf {
                        (it.state == PatrolSessionState.Completed || it.state == PatrolSessionState.Closing) &&
                            it.routeId == route?.id
                    }
                (route?.orderedCheckpoints() ?: emptyList()).mapNotNull { point ->
                    val mark =
                        when {
                            // A checkpoint stays Ahead unless a closed patrol exists, completed it
                            // and did not skip it. For example, with completed {A, B} and skipped
                            // {B}, A becomes Confirmed or Queued, while B and C stay Ahead.
                            closedPatrol == null ||
                                point.id !in closedPatrol.completedCheckpointIds ||
                                point.id in closedPatrol.skippedCheckpointIds -> PointMark.Ahead
                            state.stopStage(point.id) == SyncStage.Confirmed -> PointMark.Confirmed
                            else -> PointMark.Queued
                        }
                    MapPoint(
                        point.order,
                        point.lat ?: return@mapNotNull null,
                        point.lng ?: return@mapNotNull null,
                        point.radiusM,
                        mark,
                    )
                }
            }
        }
    // The centre exists only when there is a duty fix and reportPoint returns a point for the
    // current nanos and 20_000_000_000 ns (20 s); otherwise it stays null.
    val center =
        state.dutyFix?.let {
            it.reportPoint(nanos, 20_000_000_000L)?.let { point ->
                LatLng(point.latitude, point.longitude)
            }
        }
    // The map is null only when there are no markers and no centre, for example a route with no
    // coordinates and no fix, which leads to the "sin mapa" row.
    val map = if (markers.isEmpty() && center == null) null else RoundMapModel(points = markers, here = center)
    // If the map vanishes while expanded, the flag is reset in a SideEffect after composition
    // rather than written during it. Without the reset, the next time a map exists the screen
    // would open expanded.
    if (ui.expanded && map == null) SideEffect { ui.expanded = false }
    val pendingActionForm = state.pendingActionForm
    // Mapa expandido: ocupa la columna y Atrás lo devuelve a su tamaño.
    if (ui.expanded && map != null) {
        // While expanded, Back collapses the map instead of reaching onBack, because this handler
        // is composed only in this branch.
        BackHandler { ui.expanded = false }
        // GPS stop info goes into the map only when no action form is pending and the next stop
        // uses GPS.
        val gpsStop = nextStop?.takeIf { pendingActionForm == null && it.isGps }
        RondaMap(
            model = map,
            ui = ui,
            modifier = Modifier.weight(1f),
            content = if (gpsStop != null) {{ GpsStopInfo(state = state, checkpoint = gpsStop) }} else null,
        )
        when {
            gpsStop != null -> MarkAction(state = state, actions = pointActions)
        }
        // Dialogs stay composed in the expanded layout, so a dialog raised by Marcar still shows
        // there.
        RoundDialogs(state = state, actions = pointActions)
        return
    }
    // With no live round, the idle panel takes the map slot as a lambda and places it itself.
    if (progress == null) {
        RoundIdle(
            state = state,
            actions = actions,
            pointActions = pointActions,
        ) { RoundMapSlot(model = map, ui = ui) }
        return
    }
    // The live layout is heading, map slot, stop action, optional NFC button, dialogs, then points
    // and dock.
    RoundHeading(state = state, progress = progress, now = now)
    // Same condition as in the expanded branch; this gpsStop also selects the dock layout at the
    // end.
    val gpsStop = nextStop?.takeIf { pendingActionForm == null && it.isGps }
    RoundMapSlot(
        model = map,
        ui = ui,
        pocket = if (gpsStop != null) {{ GpsStopInfo(state = state, checkpoint = gpsStop) }} else null,
    )
    when {
        // A pending action form takes precedence over any stop action and is wrapped in a
        // GuardCard.
        pendingActionForm != null ->
            GuardCard {
                PostOrderFlow(pendingActionForm, state, checkpointPhoto, actions)
            }
        nextStop == null -> {}
        // For a GPS stop with a map, the info already sits in the map pocket, so the card is drawn
        // only when there is no map.
        nextStop.isGps ->
            when (map) {
                null -> StopCard(space = GuardSpace.lg) { GpsStopInfo(state = state, checkpoint = nextStop) }
                else -> Unit
            }
        else ->
            CameraStop(checkpoint = nextStop) { payload ->
                // Non-GPS stops are resolved by reading the checkpoint's QR code with the camera.
                actions.scan(payload, "qr")
            }
    }
    when {
        // The button appears only for a camera stop that has a non-blank nfcUid while the radio is
        // Off. It opens the system NFC settings screen.
        nextStop != null && !nextStop.isGps && !nextStop.nfcUid.isNullOrBlank() && state.nfc == NfcRadio.Off -> {
            val context = LocalContext.current
            BigAction(
                label = "Activar NFC",
                icon = R.drawable.ic_settings,
                onClick = { context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) },
                modifier = Modifier.fillMaxWidth(),
                style = BigActionStyle.Outline,
                iconAbove = false,
            )
        }
    }
    // Dialogs are composed before the early return, so they show even while a form is pending.
    RoundDialogs(state = state, actions = pointActions)
    // While a form is pending, the point list and dock are hidden.
    if (pendingActionForm != null) return
    RoundPoints(state = state, progress = progress)
    // Every dock and close action shares this flag and is disabled while state.busy is true.
    val enabled = !state.busy
    val skip = DockAction(R.drawable.ic_close, "No pude", onClick = pointActions.skip, enabled = enabled)
    val endRound = DockAction(R.drawable.ic_stop, "Cerrar ronda", onClick = actions.complete, enabled = enabled)
    // With no next stop, the dock offers only closing. A GPS stop adds an outlined close button
    // above a dock holding skip and mark. Any other stop gets skip and close in the dock.
    when {
        nextStop == null -> PageDock(endRound)
        gpsStop != null -> {
            BigAction(
                label = "Cerrar ronda",
                icon = R.drawable.ic_stop,
                onClick = actions.complete,
                modifier = Modifier.fillMaxWidth(),
                style = BigActionStyle.Outline,
                iconAbove = false,
                enabled = enabled,
            )
            PageDock(
                skip,
                DockAction(R.drawable.ic_check, "Marcar", onClick = pointActions.mark, enabled = enabled),
            )
        }
        else -> PageDock(skip, endRound)
    }
}

/**
 * Shows a toast when a checkpoint id newly appears among the patrol's completed ids; nothing is
 * shown without a patrol.
 */
@Composable
internal fun RondaToast(state: DutyUiState) {
    val patrol = state.patrol ?: return
    val id = patrol.id
    val completed = patrol.completedCheckpointIds
    // Both values are keyed on the patrol id. A new patrol starts with known equal to its current
    // completed ids, so points completed earlier do not raise a toast.
    var known by remember(id) { mutableStateOf(completed) }
    var pending by remember(id) { mutableStateOf<String?>(null) }
    // The effect reruns whenever completed changes. If several ids arrive together, only the first
    // new one becomes pending, and known then catches up to the full set.
    LaunchedEffect(completed) {
        (completed - known).firstOrNull()?.let { pending = it }
        known = completed
    }
    // Nothing renders until an id is pending; dismiss clears it and hides the toast.
    val marked = pending ?: return
    // A round-close outcome, when present, replaces the point toast and supplies its own headline
    // and stage.
    val close = state.roundClose()
    val pointName =
        state.route?.checkpoints?.find { it.id == marked }?.name
    val dismiss = { pending = null }
    // key(marked) rebuilds the toast for each new id, so its internal state restarts rather than
    // carrying over.
    key(marked) {
        when {
            close != null -> ConfirmToast(title = close.headline, stage = close.stage, onDismiss = dismiss)
            // The point toast has an empty title and carries the checkpoint name as detail, with
            // the stage from stopStage.
            pointName != null -> ConfirmToast(title = "", stage = state.stopStage(marked), onDismiss = dismiss, detail = pointName)
        }
    }
}

/**
 * Composed in both the expanded and live layouts, so the three dialogs read the same state in
 * either one.
 */
@Composable
private fun RoundDialogs(
    state: DutyUiState,
    actions: PatrolPointActions,
) {
    ReasonDialog(state = state, actions = actions)
    FarFromPointDialog(state = state, actions = actions)
    CloseWithPointsLeftDialog(state = state, actions = actions)
}

@Composable
private fun RoundHeading(
    state: DutyUiState,
    progress: PatrolProgress,
    now: OffsetDateTime,
) {
    // The heading holds three lines: route name, progress with elapsed time, and a short bar with
    // a percentage.
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Falls back to "Ronda" when there is no route.
        Text(
            text = state.route?.name ?: "Ronda",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        ) {
            // No skipped points give an empty string, one gives " · 1 omitido", and three give " ·
            // 3 omitidos".
            val skippedText =
                if (progress.skipped > 0) {
                    " · " + if (progress.skipped == 1) "1 omitido" else "${progress.skipped} omitidos"
                } else {
                    ""
                }
            // The start time from ChileTime.hhmm is included only when startedAtEpochMs is set,
            // followed by text such as "4 de 10 puntos · 1 omitido".
            Text(
                text =
                    listOfNotNull(
                        state.patrol?.startedAtEpochMs?.let { ChileTime.hhmm(it) },
                        "${progress.done} de ${progress.total} puntos$skippedText",
                    ).joinToString(" · "),
                modifier = Modifier.weight(1f).testTag("ronda-avance"),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Negative differences are clamped to 0. 59 minutes shows "59 min", and 125 minutes
            // shows "2 h 05" with the minutes padded to two digits.
            val elapsed =
                state.patrol?.startedAtEpochMs?.let { started ->
                    (now.toInstant().toEpochMilli() - started).coerceAtLeast(0).let {
                        val minutes = (it / 60_000).toInt()
                        when {
                            minutes < 60 -> "$minutes min"
                            else -> "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')}"
                        }
                    }
                }
            when {
                // The clock icon and time appear only when the patrol has a start time.
                elapsed != null -> {
                    Icon(
                        painter = painterResource(R.drawable.ic_schedule),
                        contentDescription = null,
                        modifier = Modifier.size(GuardSize.iconSmall),
                        tint = colors.onSurfaceVariant,
                    )
                    Text(
                        text = elapsed,
                        modifier = Modifier.testTag("ronda-tiempo"),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            // A zero total is guarded to avoid dividing by zero, so an empty route shows an empty
            // bar.
            LinearProgressIndicator(
                progress = { if (progress.total == 0) 0f else progress.done.toFloat() / progress.total },
                modifier = Modifier.width(GuardSize.touch).height(GuardSpace.sm).clip(CircleShape),
                color = LocalGuardStatus.current.accent,
                trackColor = colors.surfaceContainerHighest,
                drawStopIndicator = {},
            )
            // The same ratio is recomputed for the label, so 3 of 8 is 0.375 and reads "38 %".
            val range = if (progress.total == 0) 0f else progress.done.toFloat() / progress.total
            Text(
                text = "${(range * 100).roundToInt()} %",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * The pending-marks check runs first and replaces everything else. After that come an optional
 * close-outcome card, the map, then either load-order or start.
 */
@Composable
private fun ColumnScope.RoundIdle(
    state: DutyUiState,
    actions: RondaActions,
    pointActions: PatrolPointActions,
    map: @Composable () -> Unit,
) {
    // Marcas aún en cola: no se ofrece iniciar otra ronda.
    if (SosStep.roundPointsPending(state)) {
        // This card is the whole idle panel while marks are pending: no map and no start button.
        StopCard(space = GuardSpace.xl) {
            Icon(
                painter = painterResource(R.drawable.ic_refresh),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.iconSmall),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(text = "Enviando las marcas pendientes", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    val busy = state.busy
    val exit = state.roundClose()
    when {
        // The close outcome is shown as a card using its headline and stage. Only
        // RoundClose.Refused adds a retry button, which is disabled while busy.
        exit != null -> {
            StopCard(
                space = GuardSpace.xl,
                modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = exit.headline },
            ) {
                StatusIcon(stage = exit.stage)
                Text(
                    text = exit.headline,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
            }
            when (exit) {
                is RoundClose.Refused ->
                    BigAction(
                        label = "Reintentar",
                        icon = R.drawable.ic_refresh,
                        onClick = pointActions.retryClose,
                        modifier = Modifier.fillMaxWidth(),
                        iconAbove = false,
                        enabled = !busy,
                    )
                else -> Unit
            }
        }
    }
    // The map is placed after any close card and before the main button.
    map()
    val blocker = state.patrolOrderBlock
    when {
        // With a blocker and no post order loaded, the button loads the order. In every other case
        // it offers to start, but start stays disabled while any blocker remains, including when a
        // post order is already present.
        blocker != null && state.postOrder == null ->
            BigAction(
                label = "Cargar orden",
                icon = R.drawable.ic_description,
                onClick = actions.loadOrder,
                modifier = Modifier.fillMaxWidth(),
                style = BigActionStyle.Primary,
                iconAbove = false,
                enabled = !busy,
                minSize = 80.dp,
            )
        else ->
            BigAction(
                label = "Iniciar ronda",
                icon = R.drawable.ic_route,
                onClick = actions.start,
                modifier = Modifier.fillMaxWidth(),
                style = BigActionStyle.Primary,
                iconAbove = false,
                enabled = !busy && blocker == null,
                minSize = 80.dp,
            )
    }
}

@Composable
private fun RoundMapSlot(
    model: RoundMapModel?,
    ui: RoundMapUi,
    pocket: (@Composable () -> Unit)? = null,
) {
    // The map height is 28% of the screen height in dp, so an 800 dp screen gives a 224 dp map.
    // The pocket content is drawn inside the map.
    if (model != null) {
        RondaMap(
            model = model,
            ui = ui,
            modifier = Modifier.height((LocalConfiguration.current.screenHeightDp * 0.28f).dp),
            content = pocket,
        )
        return
    }
    // Without a model, a placeholder row tagged "ronda-sin-mapa" takes the map's place.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.touch)
                .clip(MaterialTheme.shapes.large)
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .padding(horizontal = GuardSpace.lg)
                .testTag("ronda-sin-mapa"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_location_off),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.iconSmall),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = "Puntos sin ubicación · Sin GPS",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun RoundPoints(
    state: DutyUiState,
    progress: PatrolProgress,
) {
    // Each stop from the live progress is drawn as a PointRow, and the card is tagged
    // "ronda-puntos".
    MesonCard(progress.stops, Modifier.testTag("ronda-puntos")) { stop ->
        PointRow(state = state, stop = stop as PatrolStop)
    }
}

@Composable
private fun StopCard(
    space: androidx.compose.ui.unit.Dp,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // space sets only the inner padding; children are always spaced by the large step and centred
    // horizontally.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.large)
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .border(GuardSize.hairline, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.large)
                .padding(space),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Confirmed when pointVerdicts holds a non-null entry for the id, and Queued otherwise, including
 * for ids it has never seen. Map markers, point rows and the toast all depend on this rule.
 */
fun DutyUiState.stopStage(checkpointId: String): SyncStage =
    if (pointVerdicts[checkpointId] != null) SyncStage.Confirmed else SyncStage.Queued
