package com.ralbedor.guard.n1.ui

import androidx.compose.ui.graphics.Color

/**
 * A tone's colours: a content colour, plus a container and the colour drawn on it. Arguments run
 * content, container, onContainer.
 */
data class ToneColors(
    val content: Color,
    val container: Color,
    val onContainer: Color,
)
