/*
 * Renders one resident request as a card whose colours, sync icon and status chip all come from
 * the row's porter stage and the resident's decision. RequestCard wraps the body in GuardCard,
 * treats the Attention stage as a refused send, and passes that flag to RequestCardContent with
 * the theme's colour scheme. The body shows a header row first, then a status chip. Only for a
 * refused send does it add the note and a retry button, which calls back with the same row.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.UnitName
import com.ralbedor.guard.n1.resident.ResidentDecision
import com.ralbedor.guard.n1.resident.ResidentRequestRow
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.GuardCard
import com.ralbedor.guard.n1.ui.GuardSpace
import androidx.compose.ui.platform.testTag
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.timeOfDay

// Request card body: icon tile, resident name and unit, capture time and sync
// state at the right, then the decision chip and, for a refused send, the note
// and a retry action.
@Composable
private fun ColumnScope.RequestCardContent(
    refused: Boolean,
    row: ResidentRequestRow,
    onRetry: (ResidentRequestRow) -> Unit,
    busy: Boolean,
    scheme: ColorScheme,
) {
    val typography = MaterialTheme.typography
    // Tone for the icon tile: Attention is Danger. A confirmed row is Ok if approved and Danger if
    // rejected. Everything else, such as Confirmed with a Pending decision, stays Neutral.
    val tone =
        when {
            row.stage == PorterSyncStage.Attention -> Tone.Danger
            row.stage == PorterSyncStage.Confirmed && row.decision == ResidentDecision.Approved -> Tone.Ok
            row.stage == PorterSyncStage.Confirmed && row.decision == ResidentDecision.Rejected -> Tone.Danger
            else -> Tone.Neutral
        }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
        IconTile(iconRes = R.drawable.ic_person, tone = tone)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GuardSpace.xs)) {
            Text(
                row.displayName,
                style = typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The unit line appears only when the label is non-null and not blank.
            row.unitLabel?.takeIf { it.isNotBlank() }?.let {
                Text(
                    UnitName.of(it, "Depto"),
                    style = typography.bodyLarge,
                    color = scheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        ) {
            // The capture time is formatted in ChileTime.ZONE. The line is skipped when timeOfDay
            // returns null.
            timeOfDay(row.capturedAt, ChileTime.ZONE)?.let {
                Text(
                    it,
                    style = typography.bodyMedium,
                    color = scheme.onSurfaceVariant,
                )
            }
            // Sync stage by position of the porter stage; the confirmed stage
            // shows as seen once the resident has decided.
            val syncStage =
                when (row.stage.ordinal) {
                    // This mapping depends on the declaration order of PorterSyncStage, so
                    // reordering its entries changes the icon shown. For example, ordinal 2 with
                    // an Approved decision gives Seen, and any ordinal above 3 throws.
                    0 -> SyncStage.Queued
                    1 -> SyncStage.Sending
                    2 -> if (row.decision == ResidentDecision.Pending) SyncStage.Confirmed else SyncStage.Seen
                    3 -> SyncStage.Unconfirmed
                    else -> throw NoWhenBranchMatchedException()
                }
            StatusIcon(syncStage)
        }
    }
    // A refused send takes precedence over the resident's decision.
    when {
        // Branch order matters: an Attention row is refused, so it gets this chip before any
        // decision-based branch is checked.
        refused -> StatusChip("No se envió", R.drawable.ic_warning_filled, Tone.Danger)
        row.stage == PorterSyncStage.Confirmed && row.decision == ResidentDecision.Approved ->
            StatusChip("Aprobada", R.drawable.ic_check_circle_filled, Tone.Ok)
        row.stage == PorterSyncStage.Confirmed && row.decision == ResidentDecision.Rejected ->
            StatusChip("Rechazada", R.drawable.ic_close, Tone.Danger)
        // Catches a confirmed row whose decision is neither Approved nor Rejected, such as
        // Pending. Rows that are not refused and not Confirmed get no chip at all.
        row.stage == PorterSyncStage.Confirmed -> StatusChip("En revisión", R.drawable.ic_schedule, Tone.Neutral)
    }
    if (refused) {
        // The refusal note is shown only when the row carries one.
        row.note?.let {
            Text(it, style = typography.titleMedium, color = scheme.error)
        }
        // Retry sends the same request again.
        val retry = remember(onRetry, row) { { onRetry(row) } }
        // Disabled while busy, so a retry cannot be started during other work.
        BigAction(
            "Reintentar",
            R.drawable.ic_refresh,
            retry,
            Modifier.fillMaxWidth(),
            BigActionStyle.Outline,
            false,
            enabled = !busy,
        )
    }
}

/** A resident request as a card; a refused send offers [onRetry]. */
@Composable
internal fun RequestCard(row: ResidentRequestRow, busy: Boolean, onRetry: (ResidentRequestRow) -> Unit) {
    // The tag includes row.key, so each request's card can be found on its own in UI tests.
    GuardCard(modifier = Modifier.testTag("solicitud-${row.key}")) {
        // Refused is derived here as the Attention stage, which is the same stage that gives the
        // Danger tone.
        RequestCardContent(row.stage == PorterSyncStage.Attention, row, onRetry, busy, MaterialTheme.colorScheme)
    }
}
