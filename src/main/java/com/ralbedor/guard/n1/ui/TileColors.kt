package com.ralbedor.guard.n1.ui

import androidx.compose.ui.graphics.Color

/** A category tile's fill and the colour drawn on it. */
data class TileColors(
    val container: Color,
    val content: Color,
)
