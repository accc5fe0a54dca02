package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.time.ChileTime
import java.time.OffsetDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

/**
 * Wait for the shift search, then note "no new shifts" with the current time when the
 * server read brought no shift beyond those already known and the guard is off duty
 * without an assigned shift.
 */
private suspend fun DutyViewModel.refreshShiftNotice(
    search: Job,
    shiftsBefore: HashSet<String>,
) {
    // Joining first lets the check see the shifts this search wrote into state.
    search.join()
    _state.update { state ->
        val mine = state.myShifts
        // Any shift id missing from the snapshot taken before the search counts as new.
        val hasNewFromMe = mine.any { it.id !in shiftsBefore }
        if (
            state.phase == ShiftPhase.OffDuty && state.assignedShift == null && !hasNewFromMe &&
            state.shiftsRead is ShiftsRead.Server
        ) {
            state.copy(
                statusMessage = "Sin turnos nuevos · ${OffsetDateTime.now().atZoneSameInstant(ChileTime.ZONE).format(ChileTime.HH_MM)}",
            )
        } else {
            state
        }
    }
}
