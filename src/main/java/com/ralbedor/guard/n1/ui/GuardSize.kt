/*
 * Holds the dp sizes the UI kit shares: stroke widths, icon sizes, the touch size, the content
 * width cap and the SOS ring's sizes.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared size constants. The icon sizes rise in order: 16 < 24 < 28 < 40 < 48.
 */
object GuardSize {
    val hairline: Dp = 1.dp
    val stroke: Dp = 2.dp
    val iconSmall: Dp = 16.dp
    val icon: Dp = 24.dp
    val iconAction: Dp = 28.dp
    val iconLarge: Dp = 40.dp
    val iconButton: Dp = 48.dp
    val touch: Dp = 64.dp
    val contentMax: Dp = 680.dp
    val sosRing: Dp = 236.dp
    val sosRingTrack: Dp = 18.dp
    val sosRingEdge: Dp = 8.dp
}
