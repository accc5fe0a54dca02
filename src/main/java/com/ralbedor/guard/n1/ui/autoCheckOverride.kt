package com.ralbedor.guard.n1.ui

// Turns the override auto-check off once the poll reports a timeout.
internal suspend fun autoCheckOverride(model: DutyViewModel, requestId: String?) {
    // A null requestId (no ask waiting with auto-check) skips polling.
    requestId?.let { id ->
        if (SosStep.pollOverrideDecision(
                { (model._state.value.overrideAsk as? OverrideAsk.Waiting)?.requestId != id },
                { model.readOverrideDecision() },
                { timedOutDelay(it) },
                elapsedRealtimeClock,
            )
        ) {
            model.setOverrideAutoCheck(id, false)
        }
    }
}
