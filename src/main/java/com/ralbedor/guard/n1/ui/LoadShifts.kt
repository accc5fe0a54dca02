package com.ralbedor.guard.n1.ui

/** Fetches the shifts assigned to this guard. */
internal suspend fun DutyViewModel.loadShifts() = api.listMyShifts()
