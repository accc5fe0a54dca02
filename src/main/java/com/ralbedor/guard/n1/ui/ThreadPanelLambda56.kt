/*
 * Draws a voice-note waveform with one vertical bar per bin, colouring bars that sit before the
 * progress fraction with played and the rest with idle.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.max

internal class ThreadPanelLambda56(
    private val bins: ArrayList<kotlin.Number>,
    private val progress: Float,
    private val played: Color,
    private val idle: Color,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Example: a width of 300 and 10 bins give 30 px slots, and each bar is 18 px wide (0.6 of
        // a slot), which leaves a 12 px gap. An empty list draws nothing because the loop never
        // runs.
        val barWidth = drawScope.size.width / bins.size
        bins.forEachIndexed { index, value ->
            // Barra centrada verticalmente, con alto mínimo de 2 px.
            val barHeight = max(2.0f, drawScope.size.height * value.toFloat())
            val position = index.toFloat()
            // Bar 3 of 10 sits at 0.3, so with a progress of 0.35 it is drawn in played.
            drawScope.drawRect(
                color = if (position / bins.size < progress) played else idle,
                topLeft = Offset(position * barWidth, (drawScope.size.height - barHeight) / 2),
                size = Size(0.6f * barWidth, barHeight),
            )
        }
    }
}
