package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.delay

/** Pollea los turnos cada 5s mientras [enabled]. */
internal suspend fun DutyViewModel.pollShiftsWhile(enabled: Boolean) {
    // enabled is fixed per call: false returns at once, true loops until cancelled.
    while (enabled) {
        delay(5_000)
        pollShifts()
    }
}
