/*
 * Compose content held in classes that capture their inputs as fields and render them through
 * invoke. InsidePageLambda4 draws one row of a person currently inside and turns that row into a
 * disabled flag and three click handlers: mark leaving, extend time, or ask for more time.
 * ResidentSosCardContent renders a resident SOS alert card with a heading, the answer state and
 * optional instructions. Once the alert is confirmed, it adds a location warning and action
 * buttons chosen from the server status.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.PorterBody
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.PorterInsideRow
import com.ralbedor.guard.n1.residentsos.ResidentSosAckState
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert
import com.ralbedor.guard.n1.residentsos.ResidentSosAlertLogic
import com.ralbedor.guard.n1.ui.AnswerState
import com.ralbedor.guard.n1.ui.COMPLETE
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.ON_SITE
import com.ralbedor.guard.n1.ui.PrimaryButton
import com.ralbedor.guard.n1.ui.ResidentNote
import com.ralbedor.guard.n1.ui.ResidentSosActions
import com.ralbedor.guard.n1.ui.ResidentSosButton
import com.ralbedor.guard.n1.ui.SecondaryButton
import com.ralbedor.guard.n1.ui.SosHeading
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.ToneColors
import java.time.Instant

/**
 * leaving is shared state that this class only writes, setting it to the row that was tapped; the
 * other handlers hand the row to caller-supplied callbacks.
 */
class InsidePageLambda4(
    private val busy: Boolean,
    private val porter: PorteriaUiState,
    private val now: Instant,
    private val onWrite: (PorterBody, String) -> Unit,
    private val onMoreTime: (PorterInsideRow) -> Unit,
    private val leaving: MutableState<PorterInsideRow?>,
) {
    @Composable
    operator fun invoke(row: PorterInsideRow) {
        // Arguments are positional, so their order must match DentroRow's parameters: row,
        // disabled flag, time, then the leave, extend and more-time handlers.
        DentroRow(
            row,
            // Set while the page is busy or while this row's undo is pending.
            busy || row.visitLocalId in porter.undoing,
            now,
            remember(row) { { leaving.value = row } },
            remember(onWrite, row) {
                {
                    // Extending sends the row's local visit id with a Spanish confirmation text
                    // carrying the name; the remember is keyed on onWrite and row, so a new lambda
                    // is built only when either changes.
                    onWrite(
                        PorterBody.extend(
                            row.visitLocalId,
                        ),
                        "Tiempo extendido: ${row.name}",
                    )
                }
            },
            remember(onMoreTime, row) { { onMoreTime(row) } },
        )
    }
}

/**
 * busy only disables the action buttons and does not hide them.
 */
class ResidentSosCardContent(
    private val alert: ResidentSosAlert,
    private val colors: ToneColors,
    private val stage: SyncStage,
    private val answerText: String,
    private val actions: ResidentSosActions,
    private val busy: Boolean,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SosHeading(alert.place, colors.container, colors.content, false, colors.content)
        AnswerState(alert, stage, answerText)
        // Blank or whitespace-only instructions show no note.
        if (alert.instructions.isNotBlank()) {
            ResidentNote(alert.instructions, MaterialTheme.colorScheme.surfaceContainerHigh)
        }
        // The warning and buttons appear only for a Confirmed acknowledgment; other states show
        // only the heading, answer state and note.
        if (alert.ackState == ResidentSosAckState.Confirmed) {
            val serverStatus = alert.serverStatus
            // Arrival was recorded, but the location check did not confirm it.
            if (serverStatus == "on_site_unverified") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painterResource(R.drawable.ic_location_off),
                        null,
                        Modifier.size(GuardSize.icon),
                        LocalGuardStatus.current.warn,
                    )
                    Text(
                        "Llegada registrada. Tu ubicación no confirmó que estás dentro del radio del edificio.",
                        color = LocalGuardStatus.current.warn,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            // Example: a status in ACKNOWLEDGED other than on_site_verified gives ON_SITE then
            // COMPLETE; on_site_verified, if in that set, gives only COMPLETE; any status outside
            // the set gives no buttons.
            val buttons = buildList<ResidentSosButton> {
                if (serverStatus in ResidentSosAlertLogic.ACKNOWLEDGED && serverStatus != "on_site_verified") {
                    add(ON_SITE)
                }
                if (serverStatus in ResidentSosAlertLogic.ACKNOWLEDGED) {
                    add(COMPLETE)
                }
            }
            for (button in buttons) {
                // Keyed on actions, alert and button, so each button keeps its own stable handler
                // across recompositions.
                val onClick = remember(actions, alert, button) { { actions.onButton(alert, button) } }
                // main picks the filled style.
                if (button.main) {
                    PrimaryButton(button.label, !busy, onClick, icon = button.icon)
                } else {
                    SecondaryButton(button.label, !busy, onClick, icon = button.icon)
                }
            }
        }
    }
}
