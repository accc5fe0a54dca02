package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.PendingClockOutDrain

// Follows the session ids closed by the pending clock-out drain.
internal suspend fun DutyViewModel.collectClockOutClosed(): Nothing =
    PendingClockOutDrain.closedSessionId.collect { sessionId ->
        onClockOutClosed(sessionId)
    }
