/*
 * Draws a bottom bar of action buttons and lets each page publish its own actions to a shared
 * host. A page calls PageDock under a LocalDockHost provider. After each composition, PageDock
 * writes its actions, compact flag and an identity token into the DockHost. Dock reads
 * host.actions, draws one BigAction per entry and reports clicks through host.onAction with the
 * entry's index. DockRow places the buttons side by side, or stacks them when they cannot fit. A
 * leaving page clears the host only if it still owns it, so a newer page's actions survive.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace

internal val DockHeight: Dp = GuardSize.touch + GuardSpace.sm

/**
 * Compact mode drops the extra small spacing that DockHeight adds to the touch size.
 */
internal val CompactDockHeight: Dp = GuardSize.touch

internal val DockPadding: Dp = GuardSpace.sm

/**
 * Defaults to null, so PageDock used outside a provider does nothing.
 */
internal val LocalDockHost: ProvidableCompositionLocal<DockHost?> = staticCompositionLocalOf<DockHost?> { null }

@Composable
internal fun Dock(host: DockHost, modifier: Modifier = Modifier) {
    val actions = host.actions
    Surface(modifier = modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .windowInsetsPadding(
                    WindowInsets.navigationBars.union(WindowInsets.ime)
                        .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                )
                .widthIn(max = GuardSize.contentMax)
                .fillMaxWidth()
                .padding(start = GuardSpace.lg, end = GuardSpace.lg, bottom = DockPadding)
                .testTag("dock"),
            horizontalAlignment = Alignment.Start,
        ) {
            // The hugs list is built in the same order as actions, so DockRow's child i lines up
            // with hugs[i].
            DockRow(hugs = actions.map { it.hug }) {
                actions.forEachIndexed { index, action ->
                    val tagged = action.testTag?.let { Modifier.testTag(it) } ?: Modifier
                    BigAction(
                        label = action.label,
                        icon = action.icon,
                        onClick = { host.onAction(index) },
                        modifier = tagged,
                        style = action.style,
                        badge = action.badge,
                        enabled = action.enabled,
                        minSize = if (host.compact) CompactDockHeight else DockHeight,
                    )
                }
            }
            // Only the first non-null hint among all actions is shown, beneath the buttons.
            val hint = actions.firstNotNullOfOrNull { it.hint }
            if (hint != null) {
                Row(
                    modifier = Modifier.padding(start = GuardSpace.sm, top = GuardSpace.xs),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                ) {
                    Icon(
                        painterResource(R.drawable.ic_schedule),
                        contentDescription = null,
                        modifier = Modifier.size(GuardSize.iconSmall),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        hint,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

// Places children in one centred row: hugging children take their intrinsic width and the others
// share what is left. If the others' minimum widths don't fit, children stack at full width instead.
@Composable
private fun DockRow(hugs: List<Boolean>, content: @Composable () -> Unit) {
    Layout(content = content) { measurables, constraints ->
        val spacePx = GuardSpace.md.roundToPx()
        val maxWidth = constraints.maxWidth

        // Children beyond the length of hugs count as non-hugging and share the leftover width.
        val hugAmounts = measurables.mapIndexed { i, m ->
            if (i < hugs.size && hugs[i]) m.maxIntrinsicWidth(Constraints.Infinity) else 0
        }
        val flexCount = measurables.indices.count { it >= hugs.size || !hugs[it] }
        val totalFixed = hugAmounts.sum() + spacePx * (measurables.size - 1).coerceAtLeast(0)
        val remaining = maxWidth - totalFixed
        // With maxWidth 1000, spacePx 24 and three children where the first hugs at 200:
        // totalFixed is 200+48=248, remaining is 752, and each of the two others gets 376. Integer
        // division can leave a few pixels unused, and the centring below absorbs them.
        val targetWidth = if (flexCount == 0) 0 else remaining / flexCount
        // A negative remaining means the hugging widths and gaps alone overflow the row. Any
        // flexible child whose minimum exceeds its share also forces the stacked layout.
        val minimumsFit = remaining >= 0 && measurables.indices.all { i ->
            (i < hugs.size && hugs[i]) || measurables[i].minIntrinsicWidth(Constraints.Infinity) <= targetWidth
        }

        if (minimumsFit) {
            val placeables = measurables.mapIndexed { i, m ->
                val width = if (i < hugs.size && hugs[i]) hugAmounts[i] else targetWidth
                // Each width is forced exactly, while minHeight 0 lets children choose their
                // height. The row then takes the tallest, and shorter children sit at the top.
                m.measure(constraints.copy(minWidth = width, maxWidth = width, minHeight = 0))
            }
            val usedWidth = placeables.sumOf { it.width } + spacePx * (placeables.size - 1).coerceAtLeast(0)
            val height = placeables.maxOfOrNull { it.height } ?: 0
            layout(maxWidth, height) {
                // Centres the row. The result is clamped at zero so that a rounding surplus never
                // shifts the row left of its start.
                var x = ((maxWidth - usedWidth) / 2).coerceAtLeast(0)
                placeables.forEach { placeable ->
                    placeable.placeRelative(x, 0)
                    x += placeable.width + spacePx
                }
            }
        } else {
            // In the fallback, every child is given the full width. The children are then stacked
            // with spacePx between them, and the height is the sum of theirs.
            val placeables = measurables.map { m ->
                m.measure(constraints.copy(minWidth = maxWidth, maxWidth = maxWidth, minHeight = 0))
            }
            val height = placeables.sumOf { it.height } + spacePx * (placeables.size - 1).coerceAtLeast(0)
            layout(maxWidth, height) {
                var y = 0
                placeables.forEach { placeable ->
                    placeable.placeRelative(0, y)
                    y += placeable.height + spacePx
                }
            }
        }
    }
}

// Hands this page's actions to the surrounding dock host and clears them when the page leaves.
@Composable
fun PageDock(
    vararg actions: DockAction,
    compact: Boolean = false,
) {
    val host = LocalDockHost.current ?: return
    // Stays the same across recompositions of this call and differs between PageDock instances.
    // The host uses it to tell which page currently owns it.
    val owner = remember { Any() }
    val current = actions.toList()

    // Runs after every successful composition, so the host always holds this page's latest
    // arguments. The page composed most recently becomes the owner.
    SideEffect {
        host.owner = owner
        host.latest = current
        host.compact = compact
        host.actions = current
    }
    // Keyed on host and owner, so the cleanup runs when this page leaves composition or the
    // provided host changes.
    DisposableEffect(host, owner) {
        onDispose {
            // If another page has already claimed the host, the leaving page's cleanup leaves that
            // page's actions in place.
            if (host.owner === owner) {
                host.owner = null
                host.latest = emptyList()
                host.compact = false
                host.actions = emptyList()
            }
        }
    }
}
