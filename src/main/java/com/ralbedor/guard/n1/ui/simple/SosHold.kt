/*
 * Implements the SOS buttons. SosHold keeps progress and pressed in Compose state. rememberSosHold
 * builds one whose pointer handler marks pressed on each gesture and launches a frame-driven timer
 * that raises progress to 1 over SosHoldMillis and then calls onHeld; on release it resets the
 * state and calls the short-tap callback if the pointer was lifted before sending. SosHoldButton
 * attaches that modifier, draws the ring from progress, and swaps the "SOS" label for the hint
 * while pressed or briefly after a short tap. Its accessibility click and custom action skip the
 * hold and call onOpen. SosDot is a plain tappable circle.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.scaledAtMost

/** Estado del botón SOS de mantener presionado. */
class SosHold(val modifier: Modifier) {
    /**
     * Runs from 0 to 1. The timer writes it each frame and the gesture end resets it to 0; it
     * drives the ring's opacity and the seconds in stateDescription.
     */
    var progress by mutableFloatStateOf(0f)

    // neverEqualPolicy: cada asignación notifica, aunque repita el valor.
    var pressed by mutableStateOf(false, neverEqualPolicy())
}

/** Size of the small SOS button. */
val SosFabSmall = GuardSize.touch

/** Margin around the small SOS button. */
val SosFabMargin = GuardSpace.sm

/** How long the SOS button must be held to send. */
private const val SosHoldMillis = 3000L

/** Round SOS button showing only the emergency glyph; a tap calls [onClick]. */
@Composable
fun SosDot(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The SOS background and glyph colours come from LocalGuardStatus.
    val colors = LocalGuardStatus.current
    Box(
        modifier = modifier
            .size(SosFabSmall)
            .clip(CircleShape)
            .background(colors.sos)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "SOS: pedir ayuda urgente" }
            .testTag("sos-dot"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(R.drawable.ic_e911_emergency_filled),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.icon),
            tint = colors.onSos,
        )
    }
}

/** Hold-to-confirm SOS button. Holding it for three seconds fills a ring and
 *  calls [onHeld]; releasing earlier counts as a short tap, which shows the
 *  "Mantén 3 s" hint for a moment and calls [onTap]. While pressed the hint
 *  replaces the "SOS" label. */
@Composable
fun SosHoldButton(
    onHeld: () -> Unit,
    onTap: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shapes = MaterialTheme.shapes
    val small = shapes.small
    // True for 1500 ms after a short tap; while true the hint replaces "SOS" and is announced as
    // the state.
    var nudged by remember { mutableStateOf(false) }
    // Pending reset of the short-tap hint.
    var nudgeJob by remember { mutableStateOf<Job?>(null) }
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Read through State so the semantics lambdas always call the latest onOpen without rebuilding
    // the modifier.
    val onOpenState = rememberUpdatedState(onOpen)
    // The previous reset job is cancelled first, so a second tap restarts the 1500 ms window. For
    // example, taps at 0 and 1000 ms keep the hint until 2500 ms; without the cancel, the first
    // job would clear it at 1500 ms.
    val tapAction = remember(onTap, haptic, scope) {
        {
            nudgeJob?.cancel()
            nudged = true
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            nudgeJob = scope.launch {
                delay(1500)
                nudged = false
            }
            onTap()
        }
    }
    // The short tap passed to the gesture is tapAction, so a release before three seconds shows
    // the hint, gives haptic feedback and then calls onTap.
    val guard = rememberSosHold(onHeld = onHeld, onShortTap = tapAction)
    val progress = guard.progress
    val pressed = guard.pressed
    val colors = LocalGuardStatus.current
    Box(
        modifier = modifier
            .size(GuardSize.touch)
            .testTag("sos-fab")
            .then(guard.modifier)
            // Accessibility: a double tap or the "Enviar SOS" custom action calls onOpen
            // instead of requiring the hold gesture.
            .semantics(mergeDescendants = false) {
                role = Role.Button
                contentDescription = "SOS. Mantén presionado 3 segundos"
                if (progress > 0f) {
                    // Elapsed seconds, truncated: progress 0.5 gives 0.5 * 3000 / 1000 = 1.5,
                    // announced as "1 s".
                    stateDescription = "${(progress * SosHoldMillis / 1000).toInt()} s"
                } else if (nudged) {
                    stateDescription = "Mantén 3 s"
                }
                // Returning true reports the action as handled.
                onClick {
                    onOpenState.value.invoke()
                    true
                }
                customActions = listOf(CustomAccessibilityAction("Enviar SOS") { onOpenState.value.invoke(); true })
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(GuardSpace.xs)
                .shadow(GuardSpace.xs, small)
                .clip(small)
                .background(colors.sos),
            contentAlignment = Alignment.Center,
        ) {
            // The corner radius is GuardSpace.md, converted to pixels with the current density.
            val cornerPx = with(LocalDensity.current) { GuardSpace.md.toPx() }
            // Determinate ring filling the pill's border as the hold progresses.
            Canvas(Modifier.fillMaxSize().padding(GuardSpace.xs)) {
                if (progress > 0f) {
                    // The stroke is twice GuardSize.stroke. Insetting by half of it keeps the
                    // whole stroke inside the canvas; an 8 px stroke starts at (4, 4), and the
                    // rectangle is 8 px smaller in each direction.
                    val sw = GuardSize.stroke.toPx() * 2
                    // The whole rounded rectangle is drawn on every frame, with opacity equal to
                    // progress, so at 0.25 it is a quarter opaque.
                    drawRoundRect(
                        color = colors.onSos.copy(alpha = progress),
                        topLeft = Offset(sw / 2, sw / 2),
                        size = Size(size.width - sw, size.height - sw),
                        cornerRadius = CornerRadius(cornerPx, cornerPx),
                        style = Stroke(width = sw, cap = StrokeCap.Round),
                    )
                }
            }
            if (!pressed && !nudged) {
                // Resting state: just "SOS"; the hint shows while pressed or after a short tap.
                Text(
                    "SOS",
                    modifier = Modifier.semantics { invisibleToUser() }.testTag("sos-word"),
                    style = MaterialTheme.typography.titleMedium.scaledAtMost(1.0f),
                    color = colors.onSos,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            } else {
                Text(
                    "Mantén 3 s",
                    modifier = Modifier.semantics { invisibleToUser() }.testTag("sos-hint"),
                    style = MaterialTheme.typography.labelMedium.scaledAtMost(1.0f)
                        .copy(lineBreak = LineBreak.Heading),
                    textAlign = TextAlign.Center,
                    color = colors.onSos,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

/** Remembers the hold gesture state: pressing starts a three-second timer that
 *  calls [onHeld] when it completes; releasing before that calls [onShortTap]. */
@Composable
fun rememberSosHold(
    onHeld: () -> Unit,
    onShortTap: () -> Unit,
): SosHold {
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the gesture closure, created only once, call the latest onHeld and
    // onShortTap.
    val held by rememberUpdatedState(onHeld)
    val short by rememberUpdatedState(onShortTap)
    // remember has no keys, so the SosHold, its pointerInput(Unit) handler and the scope and
    // haptics it captures stay the same for as long as this call stays in the composition.
    return remember {
        // lateinit lets the pointer lambda refer to hold before the constructor returns. The
        // lambda runs only on input, after hold has been assigned.
        lateinit var hold: SosHold
        hold = SosHold(
            Modifier.pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Because of neverEqualPolicy, each new press notifies readers even if pressed
                    // is already true.
                    hold.pressed = true
                    var sent = false
                    // The timer runs in the composition scope, beside the gesture loop, because
                    // the pointer-awaiting block allows no other suspending calls such as
                    // withFrameMillis.
                    val timer = scope.launch {
                        val start = withFrameMillis { it }
                        while (hold.progress < 1f) {
                            val now = withFrameMillis { it }
                            // Progress is elapsed frame time over 3000 ms: 1500 ms gives 0.5. The
                            // value is clamped to 1, which ends the loop once 3000 ms have passed.
                            hold.progress = ((now - start).toFloat() / SosHoldMillis).coerceIn(0f, 1f)
                        }
                        // sent is set before the haptic and onHeld, so a release after completion
                        // is not also reported as a short tap.
                        sent = true
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        held()
                    }
                    // True only when the pointer was lifted, not when it went missing.
                    var up = false
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        // If the tracked pointer is missing from the event, the loop ends with up
                        // still false, and no short tap follows.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) {
                            up = true
                            break
                        }
                    }
                    // Cancelling a timer that has already finished does nothing. Resetting
                    // progress and pressed hides the ring and the hint once the hold or tap ends.
                    timer.cancel()
                    hold.progress = 0f
                    hold.pressed = false
                    // A short tap needs both a real lift and an unfinished hold.
                    if (up && !sent) {
                        short()
                    }
                }
            }
        )
        hold
    }
}

private val SosHoldSmall = GuardSize.hairline

private val SosFabInset = GuardSpace.xs
