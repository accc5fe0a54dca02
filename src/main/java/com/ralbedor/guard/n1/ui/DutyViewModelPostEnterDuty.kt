package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.session.GuardProfile
import com.ralbedor.guard.n1.session.SessionSite
import kotlinx.coroutines.flow.update

/**
 * Posts a sealed enter-duty [record] and applies the reply, provided the guard is still signed in
 * as [owner] and the session has not moved away from [sentFrom] while the send was in flight.
 */
private suspend fun DutyViewModel.postEnterDuty(
    record: EnterDutyRecord,
    owner: GuardProfile,
    sentFrom: DutySession,
    site: SessionSite,
) {
    // Mark an enter-duty POST in flight. [drainedWhileSending] captures any drain reported against
    // this enter-duty while the POST is in flight; it is read once the reply is back.
    enterDutySending = true
    drainedWhileSending = null
    val reply = try {
        _state.update { it.copy(showEnterDutyConfirm = false, enterDutyError = null, isSendingEnterDuty = true) }
        // Runs on the I/O dispatcher.
        sendEnterDuty(record)
    } finally {
        // Cleared in finally so a send that throws does not leave later drains being captured as
        // in-flight.
        enterDutySending = false
    }
    // Prefer a drain reported while the POST was in flight over a bare Unconfirmed reply. Only adopt
    // it when it is for THIS enter-duty (same clientEventId).
    val drained = drainedWhileSending?.takeIf { it.record.clientEventId == record.clientEventId }
    // Reset at once so a later enter-duty can never pick up this send's drain.
    drainedWhileSending = null
    // A reply that arrives after the guard signed out or switched profile is dropped without
    // touching the screen.
    if (!stillSignedIn(owner)) return
    val current = _state.value.session
    // Compare the live session with the one the record was sealed from: an unconfirmed clock-in must
    // also carry the same clientEventId, any other session only the same class.
    val sessionUnchanged = when (sentFrom) {
        is DutySession.ClockInUnconfirmed ->
            current is DutySession.ClockInUnconfirmed &&
                current.clientEventId == sentFrom.clientEventId
        else -> current::class == sentFrom::class
    }
    // Only the send flags are cleared here, so the screen keeps the moved session rather than this
    // reply's outcome.
    if (!sessionUnchanged) {
        // The session moved while the send was in flight; this reply no longer drives the screen.
        _state.update { it.copy(showEnterDutyConfirm = false, isSendingEnterDuty = false) }
        return
    }
    // Only a bare Unconfirmed reply is replaced; any other answer wins over a drain.
    val shown = if (reply.answer is EnterDutyReply.Unconfirmed && drained != null) drained else reply
    applyEnterDutyReply(shown, site)
}
