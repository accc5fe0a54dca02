/*
 * Builds the "Más" page of the guard app in Compose. MasRoute filters the MoreDestination entries
 * and hands them to MesonCard, which draws each one as a MoreRow. A row's badge comes from the
 * caller's map or, on the round row, from the next round's time. MoreList wraps a caller's rows in
 * a bordered surface under a "Teléfono" heading, and MoreDivider indents its line by
 * MORE_TEXT_START so it lines up with the row titles. MiTurnoDock offers one shift action, and
 * openTaskCount adds the tasks still to do to the dispatches that are still open.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardTileShape
import com.ralbedor.guard.n1.ui.LocalGuardStatus

import com.ralbedor.guard.n1.task.TaskInstance
import com.ralbedor.guard.n1.task.TaskStatus

import java.time.OffsetDateTime

/**
 * Start offset of a row's title: MoreRow's lg start padding, plus the icon tile's width, plus the
 * md gap between them. Dividers that start here run under the text and not under the icon.
 */
val MORE_TEXT_START = GuardSpace.lg + GuardSize.iconButton + GuardSpace.md

/**
 * The "Más" page: one row per [MoreDestination] with its badge, then [content]. The tasks row is
 * listed only when [showTasks]; [rondaNext] (the next round's time) is shown on the round row when
 * that row has no badge.
 */
@Composable
fun ColumnScope.MasRoute(
    showTasks: Boolean,
    rondaNext: String?,
    badges: Map<MoreDestination, String>,
    onOpen: (MoreDestination) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Text(
        "Más",
        Modifier.padding(horizontal = GuardSpace.xs).semantics { heading() },
        style = MaterialTheme.typography.headlineSmall,
    )
    // TAREAS is dropped when showTasks is false, and every other entry always passes. The order
    // follows the enum's declaration.
    val destinations = MoreDestination.entries.filter { it != MoreDestination.TAREAS || showTasks }
    MesonCard(destinations) { item ->
        val destination = item as MoreDestination
        // A value in badges wins. Otherwise only RONDA falls back to rondaNext. For example, with
        // an empty map and rondaNext "21:30" the round row shows "21:30" and the other rows show
        // no badge. With RONDA mapped to "2", the row shows "2".
        MoreRow(
            title = destination.label,
            icon = destination.icon,
            badge = badges[destination] ?: rondaNext.takeIf { destination == MoreDestination.RONDA },
            modifier = Modifier.testTag(destination.testTag),
            onClick = { onOpen(destination) },
        )
    }
    // The caller's extra sections go below the destination card.
    content()
}

@Composable
fun MiTurnoDock(
    onDuty: Boolean,
    busy: Boolean,
    onClockOut: () -> Unit,
    onRetryClockIn: () -> Unit,
) {
    // The dock holds exactly one action: clock-out while on duty, and retry clock-in otherwise.
    // Both are disabled while busy, which blocks a second tap during a running request. Only
    // clock-out carries a test tag.
    PageDock(
        actions = arrayOf(
            if (onDuty) DockAction(R.drawable.ic_logout, "Terminar turno", "mas-terminar-turno", onClick = onClockOut, enabled = !busy) else
                DockAction(R.drawable.ic_refresh, "Reintentar entrada", onClick = onRetryClockIn, enabled = !busy),
        ),
    )
}

@Composable
fun MoreDivider() {
    // The line is indented to the title column rather than running full width.
    HorizontalDivider(
        modifier = Modifier.padding(start = MORE_TEXT_START),
        thickness = GuardSize.hairline,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

@Composable
fun MoreList(content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
        Text(
            "Teléfono",
            Modifier.padding(horizontal = GuardSpace.xs).semantics { heading() },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainer,
            border = BorderStroke(GuardSize.hairline, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // Rows are stacked with no spacing, and any dividers between them come from the
            // caller's content.
            Column { content() }
        }
    }
}

/**
 * One row of a "Más" list: the icon in a teal tile (when there is one), the title, an optional
 * badge and a trailing chevron; the whole row is the button.
 */
@Composable
fun MoreRow(
    title: String,
    onClick: () -> Unit,
    icon: Int? = null,
    badge: String? = null,
    modifier: Modifier = Modifier,
) {
    // Keying remember on title keeps the same lambda across recompositions until the title
    // changes.
    copyRule(remember(title) { { title } })
    val status = LocalGuardStatus.current
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = GuardSize.touch).semantics { role = Role.Button },
        color = Color.Transparent,
    ) {
        Row(
            Modifier.padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            if (icon != null) IconTile(icon, status.tiles.teal.container, status.tiles.teal.content)
            // The weight gives the title all leftover width, which pushes the badge and chevron to
            // the end. A long title is cut to one line with an ellipsis.
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (badge != null) {
                Surface(shape = CircleShape, color = status.accent, contentColor = status.onAccent) {
                    // The small vertical padding keeps the badge a slim pill inside the row's
                    // touch height.
                    Text(badge, Modifier.padding(horizontal = GuardSpace.sm, vertical = 2.dp), style = MaterialTheme.typography.labelLarge)
                }
            }
            // The chevron has no content description; the row's title is what gets announced.
            Icon(painterResource(R.drawable.ic_chevron_right), null, Modifier.size(GuardSize.icon), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun RowTile(iconId: Int) {
    val scheme = MaterialTheme.colorScheme
    // Unlike MoreRow's teal tile, this tile uses neutral surface colours.
    Box(Modifier.size(GuardSize.iconLarge).clip(GuardTileShape).background(scheme.surfaceContainerHigh), contentAlignment = Alignment.Center) {
        Icon(painterResource(iconId), contentDescription = null, Modifier.size(GuardSize.icon), tint = scheme.onSurfaceVariant)
    }
}

/** The shift's tasks still to do: pending, with no completion waiting in the queue. */
fun visibleTasks(now: OffsetDateTime, tasks: List<TaskInstance>, pendingInstanceIds: Set<String>): List<TaskInstance> =
    tasks.filter { it.status == TaskStatus.Pending && it.id !in pendingInstanceIds }

/**
 * Counts the visible tasks at now, plus open dispatches that have no incident.
 */
internal fun openTaskCount(state: DutyUiState, now: OffsetDateTime = OffsetDateTime.now()): Int {
    // A dispatch counts when it has no incident and its status is neither "completed" nor
    // "cancelled". Any other status string, including an unknown one, counts as open.
    val activeDispatches = state.dispatches.count {
        it.incidentId == null && it.status != "completed" && it.status != "cancelled"
    }
    // For example, 3 pending tasks with 1 completion queued gives 2 visible tasks. Adding 2 open
    // dispatches returns 4.
    return visibleTasks(now, state.tasks, state.pendingTaskInstanceIds).size + activeDispatches
}
