package com.ralbedor.guard.n1.evidence

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * The framing guide: an open corner frame around a centered
 * rectangle.
 *
 * @param aspect width/height of the rectangle
 * @param widthShare the rectangle's width, as a share of
 *   the canvas width
 */
@Composable
fun CaptureGuide(aspect: Float, widthShare: Float, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width * widthShare
        // Height is capped at 80% of the canvas height, so a tall guide on a short canvas still
        // fits with a margin.
        val h = minOf(w / aspect, size.height * 0.8f)
        // Width is recomputed from the capped height to keep the aspect. Canvas 1000x500, share
        // 0.9, aspect 1.5: 900 wide, height 400, width 600.
        val guide = Size(minOf(w, h * aspect), h)
        val topLeft = Offset(
            (size.width - guide.width) / 2f,
            (size.height - guide.height) / 2f
        )
        // At 18% of the shorter side, two arms on one edge cover 36% of it and never meet.
        val arm = minOf(guide.width, guide.height) * 0.18f
        val stroke = 4.dp.toPx()
        val l = topLeft.x
        val r = topLeft.x + guide.width
        val t = topLeft.y
        val b = topLeft.y + guide.height
        // Each corner: its point and the directions its two arms run.
        for ((cx, cy, dir) in listOf(
            Triple(l, t, Pair(1f, 1f)),
            Triple(r, t, Pair(-1f, 1f)),
            Triple(l, b, Pair(1f, -1f)),
            Triple(r, b, Pair(-1f, -1f))
        )) {
            drawPath(
                Path().apply {
                    // The signs in dir point both arms inward from the corner.
                    moveTo(cx + arm * dir.first, cy)
                    lineTo(cx, cy)
                    lineTo(cx, cy + arm * dir.second)
                },
                Color.White,
                style = Stroke(stroke)
            )
        }
    }
}
