package com.ralbedor.guard.n1.ui.simple

import androidx.compose.ui.graphics.Color

/** A point's fill colour and the colour drawn on it. */
data class PointColors(
    val fill: Color,
    val onFill: Color,
)
