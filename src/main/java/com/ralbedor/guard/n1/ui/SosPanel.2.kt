package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Refreshes `now` every 250 ms while confirming and stops once the deadline
// has passed.
private suspend fun tickSosSecondsLeft(
    step: SosStep.Confirming,
    now: MutableLongState,
) {
    while (true) {
        now.longValue = System.currentTimeMillis()
        // Checked after storing now, so the final value reaches the deadline.
        if (now.longValue >= step.deadlineEpochMs) return
        delay(250)
    }
}
