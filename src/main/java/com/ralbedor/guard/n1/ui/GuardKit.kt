package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.isSpecified

/**
 * A card around [content]. Without a [tone] it is the plain surface card; with one it takes the
 * tone's container colour.
 */
@Composable
fun GuardCard(
    modifier: Modifier = Modifier,
    tone: Tone? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val colors = tone?.colors()
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors?.container ?: scheme.surfaceContainerLowest,
        contentColor = colors?.onContainer ?: scheme.onSurface,
        border = BorderStroke(GuardSize.hairline, colors?.content ?: scheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(GuardSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
            content = content,
        )
    }
}

/**
 * The bottom sheet that holds a settings, help or picker page; [onDismiss] runs when it is swiped
 * away or the scrim is tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuardSheet(
    onDismiss: () -> Unit,
    skipPartiallyExpanded: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = skipPartiallyExpanded),
        containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = GuardSpace.lg, end = GuardSpace.lg, bottom = GuardSpace.xl),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
            content = content,
        )
    }
}

/** The line shown where a list has nothing to show. */
@Composable
fun EmptyState(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = GuardSpace.xl),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** A notice in the colours of [tone]: a title and the message under it, read out when it appears. */
@Composable
fun Banner(title: String, message: String, tone: Tone) {
    val colors = tone.colors()
    Surface(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.small,
        color = colors.container,
        contentColor = colors.onContainer,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        ) {
            Text(title, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)
            Text(message, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The always-enabled main button of a full-screen step, found by [testTag]. */
@Composable
fun GuardPrimary(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, testTag: String) {
    PrimaryButton(text, true, onClick, modifier.testTag(testTag))
}

/**
 * This style with the phone's font scale capped at [maxScale]: past the cap, the size and line
 * height shrink back so the text grows no larger than [maxScale] times its size.
 */
@Composable
fun TextStyle.scaledAtMost(maxScale: Float): TextStyle {
    val fontScale = LocalDensity.current.fontScale
    if (fontScale <= maxScale) return this
    val factor = maxScale / fontScale
    return copy(
        fontSize = if (fontSize.isSpecified) fontSize * factor else fontSize,
        lineHeight = if (lineHeight.isSpecified) lineHeight * factor else lineHeight,
    )
}

/** A full-width choice in a picker sheet; the [selected] one is outlined and tinted in the accent. */
@Composable
fun ChoiceTile(label: String, selected: Boolean, tag: String, modifier: Modifier, onClick: () -> Unit) {
    val status = LocalGuardStatus.current
    val scheme = MaterialTheme.colorScheme
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = modifier.testTag(tag),
        shape = MaterialTheme.shapes.small,
        color = if (selected) status.okContainer else scheme.surfaceContainerLow,
        contentColor = if (selected) status.onOkContainer else scheme.onSurface,
        border = BorderStroke(if (selected) GuardSize.stroke else GuardSize.hairline, if (selected) status.accent else scheme.outlineVariant),
    ) {
        Box(Modifier.padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md), contentAlignment = Alignment.CenterStart) {
            Text(label, style = MaterialTheme.typography.titleSmall)
        }
    }
}
