package com.ralbedor.guard.n1.ui

/** Fetches the guard's shifts from the API. */
@kotlin.Suppress(names = ["RedundantSuspendModifier"])
internal suspend fun DutyViewModel.pollShiftsRemote(): Any? {
    // The result is typed Any?; exceptions from listMyShifts reach the caller.
    return api.listMyShifts()
}
