package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// Clears a transient status message after 8 seconds, but only if it is still
// the one shown; other messages stay.
internal suspend fun MutableStateFlow<DutyUiState>.expireTransientStatus(
    message: String?,
) {
    if (message == null) return
    // Transition messages, the queue confirmation and the wording of
    // withReportReceived are the transient ones.
    val transient = message in DispatchInboxLogic.TRANSITION_MESSAGES ||
        message == "Cola enviada: el servidor confirmó todo lo pendiente." || RECEIVED.matches(message)
    if (!transient) return
    // This is the same 8 s that the comment on RECEIVED cites.
    delay(8_000)
    update {
        // The check compares by value, so if the same text was set again meanwhile, this earlier
        // timer still clears it.
        if (it.statusMessage == message) it.copy(statusMessage = null) else it
    }
}
