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
import com.ralbedor.guard.n1.ui.Eyebrow
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardTileShape
import com.ralbedor.guard.n1.ui.LocalGuardStatus

import java.time.OffsetDateTime

/**
 * Start inset for MoreDivider, so dividers begin past the leading icon area rather than at the row
 * edge.
 */
val MORE_TEXT_START = GuardSpace.lg + GuardSize.iconButton + GuardSpace.md

@Composable
fun ColumnScope.MasRoute(
    onDuty: Boolean,
    deviceId: String?,
    deviceAttributes: Map<String, String>?,
    onOpen: (MoreDestination) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Text(
        "Más",
        Modifier.padding(horizontal = GuardSpace.xs).semantics { heading() },
        style = MaterialTheme.typography.headlineSmall,
    )
    // The tasks entry is only offered while on duty
    val destinations = MoreDestination.entries.filter { it != MoreDestination.TAREAS || onDuty }
    MesonCard(destinations) { destination ->
        MoreRow(
            label = destination.label,
            icon = destination.icon,
            testTag = destination.testTag,
            detail = deviceAttributes?.get(destination.name) ?: deviceId,
            onClick = { onOpen(destination) },
        )
    }
    // Extra content is placed after the destinations card.
    content()
}

@Composable
fun MiTurnoDock(
    onDuty: Boolean,
    busy: Boolean,
    onClockOut: () -> Unit,
    onRetryClockIn: () -> Unit,
) {
    // Both actions are disabled while busy, so another clock-out or retry cannot start until the
    // current one ends.
    PageDock(
        actions = arrayOf(
            if (onDuty) DockAction(R.drawable.ic_logout, "Terminar turno", "mas-terminar-turno", onClick = onClockOut, enabled = !busy) else
                DockAction(R.drawable.ic_refresh, "Reintentar entrada", onClick = onRetryClockIn, enabled = !busy),
        ),
    )
}

@Composable
fun MoreDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = MORE_TEXT_START),
        thickness = GuardSize.hairline,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

@Composable
fun MoreList(content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
        Eyebrow("Teléfono", Modifier.padding(horizontal = GuardSpace.xs).semantics { heading() })
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainer,
            border = BorderStroke(GuardSize.hairline, MaterialTheme.colorScheme.outlineVariant),
        ) {
            content()
        }
    }
}

@Composable
fun MoreRow(label: String, icon: Int, testTag: String, detail: String? = null, onClick: () -> Unit) {
    copyRule(remember(label) { { label } })
    val colors = LocalGuardStatus.current
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = GuardSize.touch).testTag(testTag).semantics { role = Role.Button },
        color = Color.Transparent,
    ) {
        Row(Modifier.padding(horizontal = GuardSpace.md, vertical = GuardSpace.sm), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
            RowTile(icon)
            Text(label, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (detail != null) Text(detail, style = MaterialTheme.typography.labelSmall, color = colors.onBodyVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The chevron has no content description; the row's label is what gets announced.
            Icon(painterResource(R.drawable.ic_chevron), null, Modifier.size(16.dp), tint = colors.onBodyVariant)
        }
    }
}

@Composable
fun RowTile(iconRes: Int) {
    val scheme = MaterialTheme.colorScheme
    Box(Modifier.size(GuardSize.iconLarge).clip(GuardTileShape).background(scheme.surfaceContainerHigh), contentAlignment = Alignment.Center) {
        Icon(painterResource(iconRes), contentDescription = null, Modifier.size(GuardSize.icon), tint = scheme.onSurfaceVariant)
    }
}

/**
 * Counts tasks whose visibility window has not expired at now, plus open dispatches that have no
 * incident. Passing a fixed now keeps every expiry check in one call consistent.
 */
internal fun DutyUiState.openTaskCount(now: OffsetDateTime = OffsetDateTime.now()): Int {
    // Dispatches linked to an incident are left out, as are completed and cancelled ones; any
    // other status counts.
    val activeDispatches = dispatches.count {
        it.incidentId == null && it.status != "completed" && it.status != "cancelled"
    }
    // Only the filter changes this number: mapping and sorting keep every element, so the result
    // is the filtered task count.
    val openTasks = tasks
        .asSequence()
        .filter { !it.isVisibilityWindowExpired(now) }
        .map { task -> taskDisplayStatus(task, pendingTaskInstanceIds, now) }
        .sortedWith(naturalOrder())
        .toList()
        .size
    return openTasks + activeDispatches
}
