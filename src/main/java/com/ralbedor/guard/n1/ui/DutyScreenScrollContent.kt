package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.duty.workingShift
import com.ralbedor.guard.n1.residentsos.ResidentSosAckState
import com.ralbedor.guard.n1.sync.UpdateOffer
import com.ralbedor.guard.n1.ui.simple.ExitQueuedRoute
import com.ralbedor.guard.n1.ui.simple.OffDutyRoute
import com.ralbedor.guard.n1.ui.simple.ShiftClosedRoute
import com.ralbedor.guard.n1.ui.simple.UpdateAppButton
import java.time.OffsetDateTime

private class DutyScreenScrollContent(
    private val notices: @Composable ColumnScope.() -> Unit,
    private val state: DutyUiState,
    private val onClockIn: (ShiftType?) -> Unit,
    private val onReloadSite: () -> Unit,
    private val settingsOpen: MutableState<Boolean>,
    private val override: OverrideActions,
    private val updateOffer: UpdateOffer,
    private val onRetryClockOut: () -> Unit,
    private val onRefreshDar: () -> Unit,
    private val onDismissClosedShift: () -> Unit,
    private val threads: ThreadsUiState,
    private val threadActions: ThreadActions,
    private val sos: SosActions,
    private val now: MutableState<OffsetDateTime>,
) : @Composable Function1<ColumnScope, Unit> {
    @Composable
    override operator fun invoke(column: ColumnScope) {
        // Notices always come first, above any phase route.
        column.notices()
        when (state.phase) {
            ShiftPhase.OffDuty -> {
                OffDutyRoute(
                    column,
                    state,
                    now.value,
                    onClockIn,
                    onReloadSite,
                    { settingsOpen.value = true },
                    override,
                )
                // The update button appears only off duty, and only when the offer is Button.
                if (updateOffer == UpdateOffer.Button) UpdateAppButton(null)
            }
            // These phases add no route here; only the notices and the central section below
            // render.
            ShiftPhase.ClockInUnconfirmed, ShiftPhase.OnDuty -> {}
            ShiftPhase.ClockOutPending -> ExitQueuedRoute(
                column,
                state,
                onRetryClockOut,
            )
            ShiftPhase.Closed -> ShiftClosedRoute(
                column,
                state,
                onRefreshDar,
                onDismissClosedShift,
            )
        }

        // Without an in-app call, fall back to calling the central when it has a phone number.
        val centralCall = threadActions.callApp
            ?: if (state.centralPhone?.takeUnless { it.isBlank() } != null) sos.callCentral else null
        // This renders in every phase; centralCall is null when there is no in-app call and no
        // non-blank phone.
        OffDutyCentral(state, threads, threadActions, centralCall, state.centralPhone)

        val whileWorking = state.session.workingShift()
        // While a shift is working no answers show; otherwise only alerts whose acknowledgement is
        // Queued or Refused are listed.
        ResidentSosAnswersOffDuty(
            if (whileWorking != null) emptyList()
            else state.residentSosAlerts.filter {
                it.ackState == ResidentSosAckState.Queued ||
                    it.ackState == ResidentSosAckState.Refused
            },
        )
    }
}
