/*
 * Draws the status band at the top of the duty screens from a DutyUiState snapshot and the current
 * time. DutyBand works out whether location is being shared, whether the font scale counts as
 * large, the network pill and the title, then passes them to DutyBandContent. DutyBandContent lays
 * out a header row, an optional row of attention chips, and either a shift progress bar or a
 * divider along the bottom. netState and bandTitle map state to text and tone without side
 * effects, and batterySnapshot turns a battery broadcast into a percent and flags. While location
 * is shared, the content keeps battery state in remembered Compose state, which a broadcast
 * receiver updates from registration in a DisposableEffect until that effect is disposed.
 */
package com.ralbedor.guard.n1.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Surface
import androidx.compose.ui.platform.LocalDensity
import com.ralbedor.guard.n1.time.ChileTime
import kotlin.math.roundToInt
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.location.GpsFixStatus
import com.ralbedor.guard.n1.location.LocationPermissionLevel
import com.ralbedor.guard.n1.ui.simple.NetPill
import com.ralbedor.guard.n1.ui.simple.NetState
import com.ralbedor.guard.n1.ui.simple.SosHoldButton
import java.time.OffsetDateTime

/**
 * Lays out the band from inputs the caller has already derived. It takes both the pill state and
 * the raw network state, because the location description checks for Offline on its own. The outer
 * Box lets the progress bar or divider sit at the bottom edge, over the padded column.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DutyBandContent(
    insets: WindowInsets,
    state: DutyUiState,
    now: OffsetDateTime,
    sharing: Boolean,
    large: Boolean,
    net: NetState,
    network: NetworkState,
    onSettings: (() -> Unit)?,
    sos: SosControls?,
    title: BandTitle,
    status: GuardStatusColors,
    onQueue: (() -> Unit)?,
) {
    Box(Modifier) {
        // Inset padding comes first, so the extra start and end spacing is added inside the area
        // that clears the system bars.
        Column(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(insets)
                .padding(start = GuardSpace.lg, end = GuardSpace.md)
        ) {
            Row(
                Modifier.heightIn(min = GuardSize.touch),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At a large font scale the brand mark is left out, so the row's width goes to the
                // text and the controls.
                if (!large) {
                    // Brand mark variant follows the surface brightness.
                    val brand = if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) {
                        R.drawable.ic_brand_isotipo_negativo
                    } else {
                        R.drawable.ic_brand_isotipo_color
                    }
                    Icon(painterResource(brand), null, Modifier.size(GuardSpace.xxl), tint = Color.Unspecified)
                }
                // weight(1f) gives the title block whatever width the fixed-size controls leave.
                // Merged semantics lets title and subtitle be read as one node.
                Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
                    Text(
                        title.title,
                        Modifier.semantics { heading() },
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium.scaledAtMost(1.3f),
                    )
                    // Switches to the short subtitle once the full one no longer fits.
                    val compactSub = remember(title) { mutableStateOf(false) }
                    // Pending phases (clock-in unconfirmed, clock-out queued) colour the subtitle
                    // with the warning colour.
                    val subColor = if (title.pending) status.warn else MaterialTheme.colorScheme.onSurfaceVariant
                    // The switch only goes one way. Once a layout reports overflow, compactSub
                    // stays true until title changes and the remember key resets it. For example,
                    // "En turno · 08:00–20:00" overflows, and the next composition shows "En
                    // turno".
                    Text(
                        if (compactSub.value) title.subShort else title.sub,
                        Modifier.testTag("duty-band-sub"),
                        color = subColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        onTextLayout = remember(compactSub) {
                            { result: TextLayoutResult -> if (result.hasVisualOverflow) compactSub.value = true }
                        },
                        style = MaterialTheme.typography.bodySmall.scaledAtMost(1.3f),
                    )
                }
                // The pill is only tappable when there is a callback and at least one item is
                // pending. Otherwise it gets a plain modifier with no click.
                val queueModifier = if (onQueue != null && state.queuePending > 0) {
                    Modifier.clickable(onClickLabel = "Por enviar", role = Role.Button, onClick = onQueue)
                } else {
                    Modifier
                }
                // clearAndSetSemantics replaces whatever the pill exposes with net.spoken, so
                // screen readers hear the longer sentence, not the pill label.
                Box(
                    queueModifier
                        .sizeIn(minHeight = GuardSize.iconButton)
                        .clearAndSetSemantics(remember(net) { { contentDescription = net.spoken } }),
                    contentAlignment = Alignment.Center,
                ) {
                    NetPill(net, Modifier, if (large) 1f else Float.MAX_VALUE)
                }

                val session = state.session
                val gpsOn = session is DutySession.Active && session.gpsOn
                val gpsFix = state.gpsFix
                // With GPS off, the text is "Buscando tu ubicación" while locating and null
                // otherwise. With GPS on, no fix gives "Sin ubicación ahora". A Good fix of 12.4 m
                // gives "Ubicación con ±12 m". Any other fix state gives null.
                var fixText: String? = if (!gpsOn) {
                    if (state.locating) "Buscando tu ubicación" else null
                } else if (gpsFix == null) {
                    "Sin ubicación ahora"
                } else if (gpsFix.state == GpsFixStatus.State.Good) {
                    gpsFix.accuracyM?.let { "Ubicación con " + accuracyText(it.toDouble()) }
                        ?: "Ubicación sin precisión"
                } else {
                    null
                }
                // Any non-null text with a Good fix but no accuracy becomes "Ubicación actual".
                // This includes the "Buscando" text while GPS is off.
                if (fixText != null && gpsFix?.state == GpsFixStatus.State.Good && gpsFix?.accuracyM == null) {
                    fixText = "Ubicación actual"
                }
                // Offline is only mentioned while GPS is on.
                val offlineText = if (gpsOn && network == NetworkState.Offline) "sin conexión" else null
                val pendingText = state.queuePending.takeIf { it > 0 }?.let { "$it sin confirmar" }
                val whereText = if (sharing) "Compartiendo ubicación" else state.fenceLabel
                val locationIcon = painterResource(if (sharing) R.drawable.ic_my_location else R.drawable.ic_location_off)
                // The description joins whereText with the details and drops blank parts. Sharing,
                // a 12 m fix, offline and 2 pending gives "Compartiendo ubicación · Ubicación con
                // ±12 m · sin conexión · 2 sin confirmar". With no details, the empty join is
                // filtered out.
                val locationDescription = listOf(
                    whereText,
                    listOfNotNull(fixText, offlineText, pendingText).joinToString(" · "),
                ).filter { !it.isBlank() }.joinToString(" · ")
                val locationTint = if (sharing) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                Icon(locationIcon, locationDescription, Modifier.size(GuardSize.icon), tint = locationTint)
                if (onSettings != null) {
                    IconButton(onSettings, Modifier.size(GuardSize.touch)) {
                        Icon(Icons.Outlined.Settings, contentDescription = "Ajustes")
                    }
                }
                // The SOS hold button appears only when the caller supplies its controls.
                if (sos != null) {
                    SosHoldButton(sos.onHeld, sos.onTap, sos.onOpen)
                }
            }

            // The remember and DisposableEffect calls sit inside this branch. So the receiver
            // exists only while sharing, and it is unregistered when sharing ends and the branch
            // leaves composition.
            val budget: BatteryBudget? = if (sharing) {
                val context = LocalContext.current
                val powerManager = remember(context) { context.getSystemService(PowerManager::class.java) }
                // Registering a null receiver returns the sticky BATTERY_CHANGED intent without
                // subscribing. That gives an initial snapshot before any broadcast arrives. The
                // powerSave read here is used only for that first value.
                val batteryFilter = remember { IntentFilter("android.intent.action.BATTERY_CHANGED") }
                val powerSave = powerManager != null && powerManager.isPowerSaveMode
                val batteryState = remember(context) {
                    mutableStateOf(batterySnapshot(context.registerReceiver(null, batteryFilter), powerSave))
                }
                // Each broadcast re-reads power-save mode. The effect is keyed on context and
                // powerManager, so a change to either swaps the receiver.
                DisposableEffect(context, powerManager) {
                    val receiver = object : BroadcastReceiver() {
                        override fun onReceive(receiverContext: Context, intent: Intent) {
                            batteryState.value = batterySnapshot(intent, powerManager?.isPowerSaveMode == true)
                        }
                    }
                    context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    onDispose { context.unregisterReceiver(receiver) }
                }
                val snapshot = batteryState.value
                val level = snapshot.levelPercent
                if (level != null) {
                    val charging = if (snapshot.charging) " · cargando" else ""
                    // Level thresholds are checked before power save. So power save at 15% reads
                    // "Batería baja", and 8% while plugged in gives "Batería crítica · 8% ·
                    // cargando" with the Danger tone.
                    when {
                        level < 10 -> BatteryBudget("Batería crítica · $level%$charging", Tone.Danger)
                        level < 20 -> BatteryBudget("Batería baja · $level%$charging", Tone.Warn)
                        snapshot.powerSave -> BatteryBudget("Ahorro de batería activo · $level%$charging", Tone.Warn)
                        else -> BatteryBudget("Batería · $level%$charging", Tone.Ok)
                    }
                } else {
                    // With no known level, the budget is Neutral, so it never turns into a chip.
                    BatteryBudget("Batería no disponible", Tone.Neutral)
                }
            } else {
                null
            }

            val gpsFix = state.gpsFix
            // The location chip comes only from the OnDuty phase, and the first match wins. A
            // mocked fix or no fix outranks approximate permission, which in turn outranks the
            // Good, Weak and Coarse states.
            val chips = buildList {
                if (state.phase == ShiftPhase.OnDuty) {
                    val permission = state.locationPermission
                    val accuracy = gpsFix?.accuracyM?.let { accuracyText(it.toDouble()) }
                    val chip: ContextChip? = when {
                        gpsFix?.state == GpsFixStatus.State.Mocked ->
                            ContextChip("Ubicación simulada · se informa a tu supervisor", Tone.Danger, null)
                        gpsFix?.state == GpsFixStatus.State.NoFix ->
                            ContextChip("Sin ubicación reciente", Tone.Danger, null)
                        permission == LocationPermissionLevel.Approximate ->
                            ContextChip(listOfNotNull("Ubicación aproximada", accuracy).joinToString(", "), Tone.Warn, null)
                        gpsFix == null -> null
                        gpsFix.state == GpsFixStatus.State.Good && accuracy != null ->
                            ContextChip("GPS, $accuracy", Tone.Ok, null)
                        gpsFix.state == GpsFixStatus.State.Weak && accuracy != null ->
                            ContextChip("GPS débil, $accuracy", Tone.Warn, null)
                        gpsFix.state == GpsFixStatus.State.Coarse ->
                            ContextChip(
                                listOfNotNull("GPS impreciso", accuracy).joinToString(", ") + " · se envía igual",
                                Tone.Warn,
                                null,
                            )
                        else -> null
                    }
                    // An Ok chip such as "GPS, ±12 m" is built but not added. The band only lists
                    // conditions that need attention.
                    if (chip != null && chip.tone != Tone.Ok) {
                        add(chip)
                    }
                }
                if (state.phase == ShiftPhase.OnDuty && state.outsideRadius) {
                    add(ContextChip("Fuera del radio", Tone.Neutral, R.drawable.ic_location_off))
                }
                // Queued GPS points are pluralised: 1 gives "1 punto", 3 gives "3 puntos".
                if (state.queue[QueueKind.Gps] > 0) {
                    val queued = state.queue[QueueKind.Gps]
                    val points = if (queued == 1) "1 punto" else "$queued puntos"
                    add(ContextChip("GPS · $points en cola", Tone.Warn, null))
                }
                val discarded = state.gpsDiscarded
                if (discarded > 0) {
                    val lost = if (discarded == 1) "1 punto GPS perdido" else "$discarded puntos GPS perdidos"
                    add(ContextChip(lost, Tone.Neutral, null))
                }
            }.filter { it.tone != Tone.Ok }
            // Battery only shows up as a chip when it needs attention.
            val batteryChip = budget?.let { ContextChip(it.label, it.tone, null) }
                ?.takeIf { it.tone == Tone.Warn || it.tone == Tone.Danger }
            // The battery chip, when there is one, goes first.
            val allChips = listOfNotNull(batteryChip) + chips
            // Without chips, the FlowRow and its bottom padding are skipped entirely.
            if (allChips.isNotEmpty()) {
                FlowRow(
                    Modifier.padding(bottom = GuardSpace.md),
                    horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                    verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                ) {
                    allChips.forEach { ChipView(it) }
                }
            }
        }

        // The span is at least 1 s so the division cannot be by zero. Elapsed time is clamped to
        // the span, so the result stays between 0 and 1. For a shift from 08:00 to 20:00, span is
        // 43200 s; at 14:00, progress is 21600 / 43200 = 0.5.
        val progress = state.assignedShift?.takeIf { state.phase.working }?.let { shift ->
            val span = (shift.endsAt.toEpochSecond() - shift.startsAt.toEpochSecond()).coerceAtLeast(1L)
            (now.toEpochSecond() - shift.startsAt.toEpochSecond()).coerceIn(0L, span).toFloat() / span
        }
        // The bar is a full-width track with an inner box filled to the progress fraction. Outside
        // a working phase with an assigned shift, a plain divider is drawn instead.
        if (progress != null) {
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(GuardSize.stroke)
                    .background(MaterialTheme.colorScheme.outlineVariant, RectangleShape)
                    .testTag("turno-progress")
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(progress)
                        .height(GuardSize.stroke)
                        .background(status.live, RectangleShape)
                )
            }
        } else {
            HorizontalDivider(Modifier.align(Alignment.BottomStart), color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

/** A context chip: with its icon when it has one. */
@Composable
private fun ChipView(chip: ContextChip) {
    // Chips with an icon use the StatusChip from the ui.simple package; chips without one use the
    // StatusChip resolved in this package.
    val icon = chip.icon
    if (icon != null) {
        com.ralbedor.guard.n1.ui.simple.StatusChip(chip.text, icon, chip.tone)
    } else {
        StatusChip(chip.text, chip.tone)
    }
}

/** An accuracy in metres as the band shows it, e.g. "±12 m". */
private fun accuracyText(meters: Double): String = "±${meters.roundToInt()} m"

/**
 * The battery facts of a BATTERY_CHANGED intent; a null intent (no sticky broadcast yet) gives no
 * level.
 */
private fun batterySnapshot(intent: Intent?, powerSave: Boolean): BatterySnapshot {
    // A missing intent or extra gives -1 for level and scale and 0 for plugged, which leads to a
    // null percent and "not charging".
    val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
    // Integer division rounds down: level 3 on scale 4 gives 75, and level 57 on scale 100 gives
    // 57. A scale of 0 or less gives null. Any non-zero plugged value counts as charging.
    return BatterySnapshot(
        levelPercent = if (level >= 0 && scale > 0) level * 100 / scale else null,
        charging = plugged != 0,
        powerSave = powerSave,
    )
}

/** The network as the band's pill shows it. */
internal fun netState(network: NetworkState, link: ServerLink): NetState = when {
    // Order matters. Offline wins over an unreachable server, and Limited is reported only when
    // the server is reachable, so Limited plus Unreachable shows "Sin servidor".
    network == NetworkState.Offline -> NetState("Sin conexión", Tone.Danger, "Sin conexión en el teléfono")
    link is ServerLink.Unreachable -> NetState("Sin servidor", Tone.Warn, "El servidor no responde")
    network == NetworkState.Limited -> NetState("Red limitada", Tone.Warn, "Red sin internet verificado")
    else -> NetState("En línea", Tone.Ok, "En línea")
}

/** The band's title (the site) and subtitle (where the shift stands). */
internal fun bandTitle(state: DutyUiState, now: OffsetDateTime): BandTitle {
    // A missing or blank site name falls back to "Guardia".
    val site = state.site?.name?.takeIf { it.isNotBlank() } ?: "Guardia"
    val shift = state.assignedShift
    // Hours are formatted in ChileTime.ZONE, for example "08:00–20:00". They are null when there
    // is no assigned shift, and then only the phase text remains.
    val hours = shift?.let {
        it.startsAt.atZoneSameInstant(ChileTime.ZONE).format(ChileTime.HH_MM) + "–" +
            it.endsAt.atZoneSameInstant(ChileTime.ZONE).format(ChileTime.HH_MM)
    }
    // The third argument is the short subtitle the band switches to on overflow. OnDuty with hours
    // gives "En turno · 08:00–20:00", shortened to "En turno".
    return when (state.phase) {
        ShiftPhase.OnDuty -> BandTitle(site, listOfNotNull("En turno", hours).joinToString(" · "), "En turno")
        ShiftPhase.ClockInUnconfirmed -> BandTitle(site, "Entrada sin confirmar", "Sin confirmar", pending = true)
        ShiftPhase.ClockOutPending -> BandTitle(site, "Salida en cola", "Salida en cola", pending = true)
        ShiftPhase.Closed -> BandTitle(site, "Turno cerrado", "Cerrado")
        ShiftPhase.OffDuty, ShiftPhase.NoAssignment, ShiftPhase.Offline, ShiftPhase.Loading -> BandTitle(site, listOfNotNull("Fuera de servicio", hours).joinToString(" · "), "Fuera de servicio")
    }
}

/** The three SOS controls of the band's hold button: held, short tap, open. */
internal class SosControls(
    val onHeld: () -> Unit,
    val onTap: () -> Unit,
    val onOpen: () -> Unit,
)

/**
 * The status band at the top of the duty screens: site and shift, network, location, settings and
 * SOS, the chips that need attention and the shift's progress. [onQueue] opens what is still to
 * send; [sos] adds the SOS hold button.
 */
@Composable
internal fun DutyBand(
    state: DutyUiState,
    now: OffsetDateTime,
    onSettings: (() -> Unit)?,
    network: NetworkState,
    onQueue: (() -> Unit)? = null,
    sos: SosControls? = null,
) {
    /**
     * A local copy lets the Active check smart-cast, so gpsOn can be read.
     */
    val session = state.session
    // Location is shared only while a working shift has GPS on.
    val sharing = state.phase.working && session is DutySession.Active && session.gpsOn
    /**
     * Only a scale above 1.3 counts as large; exactly 1.3 does not.
     */
    val large = LocalDensity.current.fontScale > 1.3f
    Surface(color = MaterialTheme.colorScheme.surface) {
        // Only top and horizontal safe-drawing insets are applied, so no bottom inset padding is
        // added to the band.
        DutyBandContent(
            insets = WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
            state = state,
            now = now,
            sharing = sharing,
            large = large,
            net = netState(network, state.serverLink),
            network = network,
            onSettings = onSettings,
            sos = sos,
            title = bandTitle(state, now),
            status = LocalGuardStatus.current,
            onQueue = onQueue,
        )
    }
}
