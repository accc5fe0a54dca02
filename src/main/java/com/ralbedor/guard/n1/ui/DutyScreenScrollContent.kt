/*
 * The scroll content of the duty screen outside a working shift: notices, then the phase's page
 * (off duty: site choice or clock-in; clock-out queued; shift closed with its DAR), then Central
 * and the resident SOS answers still to send.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.duty.workingShift
import com.ralbedor.guard.n1.push.PushScreen
import com.ralbedor.guard.n1.residentsos.ResidentSosAckState
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert
import com.ralbedor.guard.n1.sync.UpdateOffer
import com.ralbedor.guard.n1.ui.simple.ExitQueuedRoute
import com.ralbedor.guard.n1.ui.simple.MensajesRoute
import com.ralbedor.guard.n1.ui.simple.OffDutyRoute
import com.ralbedor.guard.n1.ui.simple.ShiftClosedRoute
import com.ralbedor.guard.n1.ui.simple.UpdateAppButton
import java.time.OffsetDateTime

/** The off-duty column's content for every non-working phase. */
@Composable
internal fun ColumnScope.OffDutyScrollContent(
    notices: @Composable ColumnScope.() -> Unit,
    state: DutyUiState,
    now: OffsetDateTime,
    onClockIn: (Boolean) -> Unit,
    onReloadSite: () -> Unit,
    onChooseSite: (String) -> Unit,
    onSettings: () -> Unit,
    override: OverrideActions,
    updateOffer: UpdateOffer,
    onRetryClockOut: () -> Unit,
    onRefreshDar: () -> Unit,
    onDismissClosedShift: () -> Unit,
    threads: ThreadsUiState,
    threadActions: ThreadActions,
    sos: SosActions,
) {
    // Notices always come first, above any phase route.
    notices()
    when (state.phase) {
        ShiftPhase.OffDuty -> {
            Setup(state, now, onClockIn, onReloadSite, onChooseSite, onSettings, override)
            // The update button appears only off duty, and only when the offer is Button.
            if (updateOffer == UpdateOffer.Button) UpdateAppButton()
        }
        // These phases add no route here; only the notices and the central section below render.
        ShiftPhase.ClockInUnconfirmed, ShiftPhase.OnDuty -> {}
        ShiftPhase.ClockOutPending -> ExitQueuedRoute(state, onRetryClockOut)
        ShiftPhase.Closed -> ShiftClosedRoute(state, onRefreshDar, onDismissClosedShift)
        // Without a site only the reload is offered, and the shifts last read when offline.
        ShiftPhase.NoAssignment -> {
            EmptyState("Sin Inmuebles Asignados")
            Text("Aún no le han asignado un Inmueble", style = MaterialTheme.typography.bodyMedium)
            SecondaryButton("Recargar", true, onReloadSite)
        }
        ShiftPhase.Offline -> OfflineRoster(state, now, onReloadSite)
        ShiftPhase.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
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
        if (whileWorking != null) {
            emptyList()
        } else {
            state.residentSosAlerts.filter {
                it.ackState == ResidentSosAckState.Queued ||
                    it.ackState == ResidentSosAckState.Refused
            }
        },
    )
}

/**
 * Off duty: the site choice while the guard has several sites and none is chosen, else the
 * clock-in page with the shifts read from the phone under it when the server could not be read.
 */
@Composable
internal fun ColumnScope.Setup(
    state: DutyUiState,
    now: OffsetDateTime,
    onClockIn: (Boolean) -> Unit,
    onReloadSite: () -> Unit,
    onChooseSite: (String) -> Unit,
    onSettings: () -> Unit,
    override: OverrideActions,
) {
    if (state.site == null && state.siteOptions.size > 1) {
        SiteChoice(state, onChooseSite)
    } else {
        OffDutyRoute(state, now, onClockIn, onReloadSite, onSettings, override)
        if (state.shiftsRead !is ShiftsRead.Server) OfflineRoster(state, now, onReloadSite)
    }
}

/** The guard's sites, one tile each; a tap chooses the site for the shift. */
@Composable
internal fun SiteChoice(state: DutyUiState, onChooseSite: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
        Text("Elige tu inmueble", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
        state.siteOptions.forEach { site ->
            ChoiceTile(
                label = site.name?.takeIf { it.isNotBlank() } ?: site.id,
                selected = false,
                tag = "site-${site.id}",
                modifier = Modifier,
                onClick = { onChooseSite(site.id) },
            )
        }
    }
}

/**
 * The upcoming shifts as last read (from the phone when the server could not be reached), with a
 * reload while off duty.
 */
@Composable
internal fun OfflineRoster(state: DutyUiState, now: OffsetDateTime, onReloadSite: () -> Unit) {
    val rows = myShiftRows(state, now)
    MyShiftsCard(rows, null, state.shiftsRead, ShiftsRefresh(state.siteLoading, !state.busy && !state.siteLoading, onReloadSite))
}

/**
 * Central off duty: the thread with Central and the call. The sheet with the thread opens from the
 * card, or by itself when a push asked for Central.
 */
@Composable
internal fun OffDutyCentral(
    state: DutyUiState,
    threads: ThreadsUiState,
    threadActions: ThreadActions,
    centralCall: (() -> Unit)?,
    centralPhone: String?,
) {
    val open = rememberSaveable { mutableStateOf(false) }
    // Opens only when the push open count is positive and its screen is Central; it never resets
    // the flag.
    LaunchedEffect(state.pushOpenCount, state.pushScreen) {
        if (state.pushOpenCount > 0 && state.pushScreen == PushScreen.Central) open.value = true
    }
    val unread = threads.central.unread
    GuardCard {
        Text("Central", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
        SecondaryButton(if (unread > 0) "Mensajes ($unread)" else "Mensajes", true, { open.value = true })
        if (centralCall != null) PrimaryButton("Llamar a central", true, centralCall)
    }
    if (open.value) {
        GuardSheet({ open.value = false }, true) {
            MensajesRoute(
                state = state,
                threads = threads,
                actions = threadActions,
                onBack = { open.value = false },
                notices = {},
                showCentral = true,
                onCentral = centralCall,
                centralLabel = centralPhone,
            )
        }
    }
}

/** Answers to resident SOS alerts that did not reach the server: queued, or refused by it. */
@Composable
internal fun ResidentSosAnswersOffDuty(alerts: List<ResidentSosAlert>) {
    alerts.forEach { alert ->
        Banner(
            title = "SOS de residente · ${alert.title}",
            message = if (alert.ackState == ResidentSosAckState.Refused) {
                "El servidor no aceptó tu respuesta."
            } else {
                "Tu respuesta está en cola, sin confirmar."
            },
            tone = if (alert.ackState == ResidentSosAckState.Refused) Tone.Danger else Tone.Warn,
        )
    }
}
