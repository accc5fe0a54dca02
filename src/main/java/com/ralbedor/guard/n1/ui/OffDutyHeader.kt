package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.ClockInWindow
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.session.CredentialClockInGate
import com.ralbedor.guard.n1.session.clockInGate
import com.ralbedor.guard.n1.time.ChileTime
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** The title of the shift moment: the window of the assigned shift, or why there is none. */
internal fun shiftTitle(state: DutyUiState, now: OffsetDateTime): String {
    val shift = state.assignedShift
    if (shift == null) {
        if (state.finishedShift(now) != null) return "Turno terminado"
        state.noShiftError(now)?.let { return it }
        return if (state.siteLoading || state.shiftsRead is ShiftsRead.Loading) "Buscando turnos…" else "Sin turno asignado"
    }
    return when (ClockInWindow.of(shift, now)) {
        is ClockInWindow.Before -> "Turno a las ${ChileTime.hhmm(shift.startsAt)}"
        is ClockInWindow.Open -> "Hora de entrar"
        is ClockInWindow.After -> "Turno terminado"
    }
}

/** The header of the shift moment, with the next step the guard has to take. */
internal fun shiftHeader(state: DutyUiState, now: OffsetDateTime): ShiftHeader {
    val shift = state.assignedShift
    val title = shiftTitle(state, now)
    val phase = state.phase
    val nextStep = when (phase) {
        ShiftPhase.OnDuty -> "En servicio"
        ShiftPhase.ClockInUnconfirmed -> "Entrada sin confirmar: toca «Reintentar entrada»"
        ShiftPhase.ClockOutPending -> "Salida en cola: se enviará al volver la conexión"
        ShiftPhase.Closed -> "Turno cerrado"
        // Without a shift the step is the title itself, which the card already shows.
        ShiftPhase.OffDuty, ShiftPhase.NoAssignment, ShiftPhase.Offline, ShiftPhase.Loading -> if (shift == null) title else offDutyStep(state, now)
    }
    return ShiftHeader(
        phase = phase,
        title = title,
        location = shift?.postName?.trim().orEmpty(),
        site = shift?.siteName ?: state.site?.label.orEmpty(),
        nextStep = nextStep,
    )
}

private fun offDutyStep(state: DutyUiState, now: OffsetDateTime): String {
    val shift = state.assignedShift ?: return shiftTitle(state, now)
    val gate = state.credentialCard?.clockInGate()
    if (gate is CredentialClockInGate.Blocked) return gate.message
    return when (val window = ClockInWindow.of(shift, now)) {
        is ClockInWindow.Before -> "Podrás entrar desde las ${ChileTime.hhmm(window.opensAt)}"
        is ClockInWindow.After -> "Tu turno terminó a las ${ChileTime.hhmm(window.endsAt)}"
        is ClockInWindow.Open ->
            if (state.site?.takeIf { it.id == shift.siteId }?.geofence == null && !state.siteLoading) {
                "El edificio no tiene geocerca: toca «Reintentar edificio»"
            } else {
                "Toca «Empezar turno»"
            }
    }
}

/** Asking the supervisor to let the guard in before the window opens. */
internal fun canAskEarly(state: DutyUiState, now: OffsetDateTime): Boolean {
    if (state.busy || state.locating || state.askInFlight) return false
    if (state.phase != ShiftPhase.OffDuty) return false
    val shift = state.assignedShift ?: return false
    return ClockInWindow.of(shift, now) is ClockInWindow.Before
}

private val DAY_MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM")

/** When the shifts shown were saved on the phone: the time, with the date when not today. */
internal fun savedLine(saved: ShiftsRead.Phone, today: LocalDate = ChileTime.today()): String {
    val at = java.time.Instant.ofEpochMilli(saved.savedAtEpochMs).atZone(ChileTime.ZONE)
    val hhmm = at.format(ChileTime.HH_MM)
    return if (at.toLocalDate() == today) "Turnos guardados a las $hhmm"
    else "Turnos guardados el ${at.format(DAY_MONTH)} a las $hhmm"
}
