/*
 * Renders rounded status pills in two forms: one with an icon and words in a tone's container
 * colors, and one with a sync stage's glyph and word on a neutral surface. Both pass their
 * children to ChipFrame, which supplies the pill shape, padding, spacing and merged semantics.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors

/**
 * Rounded status pill. One overload shows an icon and words in the tone's colors, the other shows
 * the sync stage on a neutral surface; both share [ChipFrame].
 */
@Composable
fun StatusChip(
    words: String,
    icon: Int,
    tone: Tone,
    modifier: Modifier = Modifier,
) {
    copyRule { words }
    // The icon and the text both use onContainer from the same band, so they contrast with the
    // container fill.
    val band = tone.colors()
    ChipFrame(modifier = modifier, container = band.container) {
        // No description is given, since the merged chip is read through its words.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = band.onContainer,
        )
        Text(words, style = MaterialTheme.typography.labelLarge, color = band.onContainer)
    }
}

@Composable
fun StatusChip(
    stage: SyncStage,
    modifier: Modifier,
) {
    ChipFrame(modifier = modifier, container = MaterialTheme.colorScheme.surfaceContainerHigh) {
        StageWord(stage)
    }
}

@Composable
fun ChipFrame(
    modifier: Modifier,
    container: Color,
    content: @Composable () -> Unit,
) {
    // Clip comes before background so the fill takes the pill shape, and the padding after it
    // keeps content inside; merging descendants makes a screen reader treat the icon and text as
    // one item.
    Row(
        modifier = modifier
            .heightIn(min = 36.dp)
            .clip(CircleShape)
            .background(container)
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/** The stage's glyph and short word, as the sync chip shows them. */
@Composable
private fun StageWord(stage: SyncStage) {
    // Drawn at 20 dp, the same size as the icon in the tone overload.
    StatusIcon(stage, size = 20.dp)
    Text(stage.mark().word, style = MaterialTheme.typography.labelLarge)
}
