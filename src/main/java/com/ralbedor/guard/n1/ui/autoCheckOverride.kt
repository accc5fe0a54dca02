package com.ralbedor.guard.n1.ui

// Turns the override auto-check off once the poll reports a timeout.
internal suspend fun autoCheckOverride(model: DutyViewModel, residentId: String?) {
    // A null residentId skips polling; a null isSelfEnabled result counts as not enabled.
    residentId?.let { id ->
        if (SosStep.pollOverrideDecision(
                { model.presence.isSelfEnabled(id) == true },
                { model.presence.refresh() },
                { timedOutDelay(it) },
                elapsedRealtimeClock,
            )
        ) {
            model.setOverrideAutoCheck(id, false)
        }
    }
}
