package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Loads the shift list and the guard's own record together. Neither feeds the
 * other, so both requests run at once and the pair is returned when both land.
 */
internal suspend fun DutyViewModel.loadShiftsAndMe() = coroutineScope {
    // If either request throws, coroutineScope cancels the other and rethrows.
    val shifts = async { loadShifts() }
    val me = async { loadAuthMe() }
    shifts.await() to me.await()
}
