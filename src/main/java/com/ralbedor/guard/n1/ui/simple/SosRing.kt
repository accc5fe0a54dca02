/*
 * Draws a circular SOS control driven by the hold gesture from rememberSosHold, whose progress
 * feeds both the accessibility description and the drawn arc. SosRing reads the current status
 * colors and builds a semantics block and a draw lambda from that progress. It then layers a
 * Canvas track under an inset, bordered disc that carries the SOS label, and the private ring
 * extension paints the track and the arc.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.material3.Text
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSosType
import com.ralbedor.guard.n1.ui.GuardStatusColors
import com.ralbedor.guard.n1.ui.LocalGuardStatus

/**
 * Round SOS button: holding it fires [onHeld], and the hold progress is drawn around the ring.
 */
@Composable
fun SosRing(
    onHeld: () -> Unit,
    onAsk: () -> Unit,
    modifier: Modifier,
) {
    val status = LocalGuardStatus.current
    // Wrapped so that the remembered semantics block, which holds the state object rather than the
    // lambda, always calls the newest onAsk without being rebuilt.
    val ask = rememberUpdatedState(onAsk)
    val ring = rememberSosHold(onHeld = onHeld, onShortTap = {})
    val progress = ring.progress
    // Keyed on progress, so the description is rebuilt each time the hold advances or resets.
    val describe = remember<SemanticsPropertyReceiver.() -> Unit>(progress, ask) {
        {
            // At zero progress the ring offers a custom click action that calls onAsk and returns
            // true to report it handled; any positive value replaces that with a progress bar
            // ranging over 0 to 1.
            if (progress <= 0f) {
                contentDescription = "Hold for help. You alert the whole team and local services."
                onClick(label = "ask a question first") {
                    ask.value()
                    true
                }
            } else {
                contentDescription = "Requesting assistance"
                progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
            }
        }
    }

    Box(
        modifier = modifier
            .size(GuardSize.sosRing)
            .clip(CircleShape)
            .testTag("sos-ring")
            .then(ring.modifier)
            .semantics(mergeDescendants = false, properties = describe),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on status and progress, so Canvas gets a new lambda, and redraws, only when the
        // colors or the progress change.
        val draw = remember<DrawScope.() -> Unit>(status, progress) { { ring(status, progress) } }
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = draw)

        // Padded by the track width so the disc sits inside the band where the arc is drawn, and
        // padded again by the edge width so the sos fill stays within the border.
        Box(
            modifier = Modifier
                .padding(GuardSize.sosRingTrack)
                .fillMaxSize()
                .border(GuardSize.sosRingEdge, status.onSos, CircleShape)
                .padding(GuardSize.sosRingEdge)
                .clip(CircleShape)
                .background(status.sos),
            contentAlignment = Alignment.Center,
        ) {
            // Semantics are cleared so the label is not read on top of the ring's own description.
            Text(
                text = "SOS",
                modifier = Modifier.clearAndSetSemantics {},
                color = status.onSos,
                style = GuardSosType.ring,
            )
        }
    }
}

/**
 * Strokes are centred on their path, so insetting by half the stroke keeps the stroke inside the
 * canvas. For a 200 px canvas and a 20 px track, the inset area is 180 px with radius 90, and the
 * stroke spans 80 to 100 px from the centre.
 */
private fun DrawScope.ring(status: GuardStatusColors, progress: Float) {
    val moat = GuardSize.sosRingTrack.toPx()

    // Faint full track, with the hold progress arc over it.
    inset(moat / 2f) {
        drawCircle(
            color = status.onSos.copy(alpha = 0.32f),
            radius = size.minDimension / 2f,
            style = Stroke(width = moat),
        )
    }
    if (progress > 0f) {
        // Starts at 12 o'clock (-90 degrees) and sweeps clockwise, so progress 0.25 gives a
        // quarter ring; topLeft and size match the inset circle, so the arc lies on the track.
        drawArc(
            color = status.onSos,
            startAngle = -90f,
            sweepAngle = 360f * progress,
            useCenter = false,
            topLeft = Offset(moat / 2f, moat / 2f),
            size = Size(size.width - moat, size.height - moat),
            style = Stroke(width = moat, cap = StrokeCap.Round),
        )
    }
}
