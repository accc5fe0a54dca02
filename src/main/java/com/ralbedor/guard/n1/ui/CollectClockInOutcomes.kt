package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.PendingClockInDrain

// Applies each outcome of the pending clock-in drain.
internal suspend fun DutyViewModel.collectClockInOutcomes(): Nothing =
    PendingClockInDrain.outcomes.collect { outcome ->
        applyClockInOutcome(outcome)
    }
