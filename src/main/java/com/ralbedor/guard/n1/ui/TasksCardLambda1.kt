/*
 * Holds one of several composable content blocks, picked by classId, and draws it when invoked
 * with the caller's layout scope. The fields are untyped, so each branch casts item, onComplete
 * and scope to the types its block needs: a task card body, an assistant card, an icon with a
 * label, a unit row, a parcel delivery button, a pair of tabs, or a door check-ins section. The
 * done flag means something different in each branch: completion, bold text, an existing unit, or
 * the selected tab.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.assistant.AssistantActions
import com.ralbedor.guard.n1.assistant.AssistantCard
import com.ralbedor.guard.n1.assistant.AssistantUi
import com.ralbedor.guard.n1.parcel.ParcelDeskGroup
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.UnitKind
import com.ralbedor.guard.n1.task.TaskCardItem
import com.ralbedor.guard.n1.task.TaskSyncState
import com.ralbedor.guard.n1.ui.simple.BigAction
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.IconTile
import com.ralbedor.guard.n1.ui.simple.StatusChip
import com.ralbedor.guard.n1.ui.simple.TaskTab

// classId selects which content block this instance renders.
class TasksCardLambda1(val classId: Int, val item: Any?, val onComplete: Any?, val done: Boolean) {
    /**
     * Fixes classId at 5, so item is the click handler of the Hoy tab and onComplete is the
     * handler of the Historial tab.
     */
    constructor(item: () -> Unit, onComplete: () -> Unit, done: Boolean) : this(5, item, onComplete, done)

    @Composable
    operator fun invoke(scope: Any) {
        when (classId) {
            0 -> {
                // item must be a TaskCardItem here, and after the cast the later lines can read
                // its sync and overdue fields directly.
                val task = (item as TaskCardItem).task
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                ) {
                    // The weight gives the title all the width the chip leaves, so a long title
                    // wraps instead of pushing the chip out of the row.
                    Text(
                        task.title,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Only the first matching state shows a chip, so a queued task shows En cola
                    // even when it is done or overdue, and a task in none of these states shows no
                    // chip.
                    when {
                        item.sync == TaskSyncState.PendingSend -> StatusChip("En cola", Tone.Warn)
                        done -> StatusChip("Confirmada", Tone.Ok)
                        item.overdue -> StatusChip("Vencida", Tone.Danger)
                    }
                }
                // Instructions that are empty or only whitespace add no line.
                if (task.instructions.isNotBlank()) {
                    Text(
                        task.instructions,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The button appears only for a Confirmed task that is not done yet; onComplete
                // must then be a (TaskCardItem) -> Unit, and it is called with this item.
                if (item.sync == TaskSyncState.Confirmed && !done) {
                    val fn = onComplete as (TaskCardItem) -> Unit
                    BigAction("Completar", R.drawable.ic_check, { fn(item) }, Modifier.fillMaxWidth())
                }
            }
            1 -> AssistantCard(item as AssistantUi, done, onComplete as AssistantActions)
            2 -> {
                // item is an optional drawable id; when it is null, the label is drawn alone,
                // without the icon or its spacer.
                val icon = item as Int?
                if (icon != null) {
                    Icon(
                        painterResource(icon),
                        contentDescription = null,
                        modifier = Modifier.size(GuardSize.icon),
                    )
                    Spacer(Modifier.width(GuardSpace.sm))
                }
                // onComplete carries the label text here, and done only makes it bold.
                Text(
                    onComplete as String,
                    fontWeight = if (done) FontWeight.Bold else null,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            3 -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
                ) {
                    // A House unit gets the filled home icon, while any other kind or null gets
                    // the outline one; done switches the tone from Accent to Ok.
                    IconTile(
                        if ((item as UnitKind?) == UnitKind.House) R.drawable.ic_home_filled else R.drawable.ic_home,
                        if (done) Tone.Ok else Tone.Accent,
                    )
                    Text(
                        onComplete as String,
                        modifier = Modifier.weight(1f).testTag("departamento-nuevo"),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    if (done) {
                        StatusChip("Ya existe", R.drawable.ic_check_circle_filled, Tone.Ok)
                    }
                }
            }
            4 -> {
                // The tag includes the group key, so a group with key 12 is tagged
                // encomienda-depto-12 and each group's button can be found on its own.
                val modifier = Modifier.width(IntrinsicSize.Max)
                    .testTag("encomienda-depto-" + (item as ParcelDeskGroup).key)
                SecondaryButton("Entregar", done, onComplete as () -> Unit, modifier, R.drawable.ic_check)
            }
            // done false selects Hoy and done true selects Historial, so exactly one tab is
            // selected, and equal weights split the row in half.
            5 -> with(scope as RowScope) {
                TaskTab(
                    "Hoy \u00b7 24 h",
                    !done,
                    item as () -> Unit,
                    Modifier.weight(1f, true).testTag("encomienda-entregar-tab"),
                )
                TaskTab(
                    "Historial",
                    done,
                    onComplete as () -> Unit,
                    Modifier.weight(1f, true).testTag("encomienda-historial-tab"),
                )
            }
            else -> with(scope as ColumnScope) {
                // Only the door from the GateActions is passed on, and item must be the
                // PorteriaUiState for the section.
                val door = (onComplete as GateActions).door
                DoorCheckinsSection(item as PorteriaUiState, done, door)
            }
        }
    }
}
