/*
 * Draws a colored tile with a centered icon. The Tone overload looks up the tone's container and
 * onContainer colors and passes them to the Color overload, which sizes, clips and fills the box,
 * then tints the icon.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardTileShape
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors

@Composable
fun IconTile(
    iconRes: Int,
    tone: Tone,
    modifier: Modifier = Modifier,
) {
    val colors = tone.colors()
    // The container color fills the tile and onContainer tints the icon, so both come from the
    // same tone.
    IconTile(
        iconRes = iconRes,
        container = colors.container,
        contentColor = colors.onContainer,
        modifier = modifier,
    )
}

@Composable
fun IconTile(
    iconRes: Int,
    container: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before background, so the fill stays inside GuardTileShape.
    Box(
        modifier = modifier
            .size(GuardSize.iconButton)
            .clip(GuardTileShape)
            .background(container),
        contentAlignment = Alignment.Center,
    ) {
        // The null contentDescription gives the icon no spoken label.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.icon),
            tint = contentColor,
        )
    }
}
