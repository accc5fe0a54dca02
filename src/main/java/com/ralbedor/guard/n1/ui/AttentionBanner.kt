/*
 * Draws a one-line warning: a full-width surface in the warn tone's container colours, holding a
 * row with a warning icon and the given text. The surface merges its children and is a polite live
 * region, so a screen reader announces the text when the banner appears, without cutting into
 * speech already under way.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import cl.safedipro.guardia.R

/** A one-line warning in the warn tone, read out when it appears. */
@Composable
fun AttentionBanner(text: String, modifier: Modifier = Modifier) {
    // The tone's colours are read once and used for the surface and the icon tint, so the icon and
    // the text keep the same colour.
    val colors = Tone.Warn.colors()
    Surface(
        modifier = modifier.fillMaxWidth().semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.small,
        color = colors.container,
        contentColor = colors.onContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md),
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description, so the merged node reads only the text.
            Icon(
                painter = painterResource(R.drawable.ic_warning_filled),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.icon),
                tint = colors.onContainer,
            )
            // The text takes its colour from the surface's contentColor.
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
