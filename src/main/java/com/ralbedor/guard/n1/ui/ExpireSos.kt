package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Waits until the confirmation deadline, then clears the armed SOS and marks a still-confirming SOS as expired. */
private suspend fun DutyViewModel.expireSos(deadlineEpochMs: Long) {
    val waitMs = deadlineEpochMs - System.currentTimeMillis()
    // A deadline already past gives a non-positive wait, so expiry runs at once.
    if (waitMs > 0) delay(waitMs)
    sosExpireJob = null
    sosConfirmationGate.clear()
    armedSos = null
    _state.update { s ->
        val step = s.sos.step
        // Only the confirmation with this exact deadline becomes Expired; any other step is kept.
        if (step is SosStep.Confirming && step.deadlineEpochMs == deadlineEpochMs) {
            s.copy(sos = s.sos.copy(step = SosStep.Expired))
        } else {
            s
        }
    }
}
