package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.patrol.PatrolRoute

/**
 * Callbacks of the round picker, carried as one reference.
 */
data class RoundPickActions(
    val pick: (PatrolRoute) -> Unit,
    val dismiss: () -> Unit,
)

/**
 * The rounds offered when more than one can be walked: each route with its label, its scheduled
 * time when it has one, and its checkpoint count.
 */
data class RoundPicker(
    val routes: List<PatrolRoute>,
    /** Label shown for each route id. */
    val labels: Map<String, String>,
    /** Scheduled time shown for a route id, when it has one. */
    val schedules: Map<String, String> = emptyMap(),
)

/** Asks which round to start; shown while the state holds a picker. */
@Composable
fun RoundPickerDialog(state: DutyUiState, actions: RoundPickActions) {
    val picker = state.roundPicker ?: return
    AlertDialog(
        onDismissRequest = actions.dismiss,
        title = { Text("¿Qué ronda?") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()).testTag("round-picker")) {
                picker.routes.forEachIndexed { index, route ->
                    if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    RoundPickRow(route, picker.labels[route.id] ?: route.name, picker.schedules[route.id], state.busy) {
                        actions.pick(route)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { SecondaryButton("Cancelar", true, actions.dismiss) },
    )
}

/** One route: icon tile, label, schedule chip and point count, and a chevron. */
@Composable
private fun RoundPickRow(route: PatrolRoute, label: String, schedule: String?, busy: Boolean, onPick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().heightIn(min = GuardSize.touch).clickable(enabled = !busy, onClick = onPick)
            .padding(horizontal = GuardSpace.lg, vertical = GuardSpace.md).testTag("round-pick-${route.id}"),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(GuardSize.iconButton).clip(MaterialTheme.shapes.medium).background(scheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            Icon(painterResource(R.drawable.ic_route), null, Modifier.size(GuardSize.icon), tint = scheme.primary)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GuardSpace.xs)) {
            Text(label, style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                if (schedule != null) StatusChip(schedule, if (busy) Tone.Info else Tone.Neutral)
                // Only one point takes the singular.
                val size = route.checkpoints.size
                Text(if (size == 1) "1 punto" else "$size puntos", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Icon(painterResource(R.drawable.ic_chevron_right), null, Modifier.size(GuardSize.icon), tint = scheme.onSurfaceVariant)
    }
}
