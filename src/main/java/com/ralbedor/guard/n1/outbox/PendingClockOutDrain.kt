package com.ralbedor.guard.n1.outbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The session whose pending clock-out the outbox drain sent and the server confirmed. */
object PendingClockOutDrain {
    // Both fields share this one flow starting at null, so setting confirmed updates closedSessionId.
    val confirmed: MutableStateFlow<String?> = MutableStateFlow(null)
    val closedSessionId: StateFlow<String?> = confirmed
}
