/*
 * Spacing scale in dp, from 4 to 32, for the kit's padding and gaps.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object GuardSpace {
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 24.dp
    val xxl: Dp = 32.dp
}
