package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.scaledAtMost

/** Host of the nearest [GuardNavBar]; null where no bar is shown. */
val LocalNavBarHost = staticCompositionLocalOf<NavBarHost?> { null }

/**
 * The navigation rail: one [NavTab] per destination, each with an optional badge taken from [badges].
 * Screens that need the bar out of the way (the PIN keypad) signal that through [LocalNavBarHost],
 * see [KeypadHidesNavBar].
 */
@Composable
fun GuardNavBar(
    destination: NavDestination,
    badges: Map<NavDestination, String>,
    onOpen: (NavDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(modifier = modifier.fillMaxWidth(), color = scheme.surfaceContainer) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // Tabs follow the enum's declaration order, and every entry gets a tab whether or not
            // it has a badge.
            NavDestination.entries.forEach { entry ->
                NavTab(
                    destination = entry,
                    selected = entry == destination,
                    badge = badges[entry],
                    onClick = { onOpen(entry) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Composed by a screen that wants the nearest [GuardNavBar] hidden while it is on screen.
 * Does nothing where no [LocalNavBarHost] is provided.
 */
@Composable
fun KeypadHidesNavBar() {
    // Without a host there is nothing to hide, so no effect is registered.
    val host = LocalNavBarHost.current ?: return
    // Keyed on host: if a different host is provided, the old one is shown again before the new
    // one is hidden. Leaving composition always calls show(), so the bar cannot stay hidden after
    // the keypad goes.
    DisposableEffect(host) {
        host.hide()
        onDispose { host.show() }
    }
}

/** One destination cell: a pill behind the glyph, filled when selected, with an optional badge pinned to
 *  the icon's top end corner, then a label. */
@Composable
fun NavTab(
    destination: NavDestination,
    selected: Boolean,
    badge: String?,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val colors = LocalGuardStatus.current
    // Tints only the glyph; the label picks its own colours below.
    val content = if (selected) scheme.onSecondaryContainer else scheme.onSurfaceVariant
    // Modifier order matters: heightIn and selectable come before padding, so the minimum height
    // and the touch area both include the vertical padding.
    Column(
        modifier = modifier
            // At least GuardSize.touch + GuardSpace.sm tall.
            .heightIn(min = GuardSize.touch + GuardSpace.sm)
            .selectable(selected = selected, role = Role.Tab, onClick = onClick)
            .padding(vertical = GuardSpace.sm)
            .testTag(destination.tag),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Stacks the badge over the pill, so the badge never widens the cell.
        Box(contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .width(GuardSize.touch)
                    .height(GuardSpace.xxl)
                    .clip(CircleShape)
                    .background(if (selected) scheme.secondaryContainer else scheme.surfaceContainer),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative glyph: the tab's text label is the real accessible name.
                Icon(
                    painter = painterResource(destination.icon),
                    contentDescription = null,
                    modifier = Modifier.size(GuardSize.icon),
                    tint = content,
                )
            }
            // Only null suppresses the badge; any other string draws the pill.
            if (badge != null) {
                // The negative x offset pulls the badge back inward from the top end corner so it
                // overlaps the glyph's pill.
                Surface(
                    modifier = Modifier.align(Alignment.TopEnd).offset(x = -GuardSpace.xs),
                    shape = CircleShape,
                    color = colors.accent,
                    contentColor = colors.onAccent,
                ) {
                    Text(text = badge, modifier = Modifier.padding(horizontal = GuardSpace.xs))
                }
            }
        }
        // One line with ellipsis keeps every equal-weight cell the same height.
        Text(
            text = destination.label,
            color = if (selected) scheme.onSurface else scheme.onSurfaceVariant,
            // Cap the label's effective font scale at +15%.
            style = MaterialTheme.typography.labelMedium.scaledAtMost(1.15f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
