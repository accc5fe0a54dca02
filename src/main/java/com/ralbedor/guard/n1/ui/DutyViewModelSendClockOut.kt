package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.session.GuardProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Sends a pending clock-out and applies the server's reply. While round work
 *  for the guard's account is still pending, the clock-out is left unconfirmed
 *  and the outbox is flushed instead. */
internal suspend fun DutyViewModel.sendClockOut(profile: GuardProfile?, pending: DutySession.ClockOutPending) {
    // With no profile, round work counts as zero and the clock-out is sent straight away.
    val roundWork = profile?.let {
        withContext(Dispatchers.IO) { pendingRoundWork(it.accountId) }
    } ?: 0
    if (roundWork > 0) {
        _state.update { state ->
            if (state.session == pending) {
                state.copy(
                    dutyMessage = "Salida sin confirmar. Ya no compartes tu ubicación.",
                    dutyError = null,
                    busy = false,
                )
            } else state
        }
        OutboxFlushWorker.enqueue(application, apiBase)
        return
    }
    val clockOutAccount = profile?.accountId
    val session = pending.actedAt?.let { it.claim(application.contentResolver) }
    val result = withContext(Dispatchers.IO) {
        clockOutReply(pending, session)
    }
    // The stored clock-out is cleared once the server accepted it or no longer
    // knows the session.
    val accountForTombstone = when (result) {
        is ApiResult.Ok -> clockOutAccount
        is ApiResult.Err ->
            clockOutAccount.takeIf {
                // Both the 404 status and the message text must match; any other error keeps the
                // stored clock-out.
                result.status == 404 && result.message.contains("session_not_found_or_inactive")
            }
    }?.takeIf { it.isNotBlank() }
    // A failure to clear the stored clock-out is swallowed, so the reply is still applied.
    accountForTombstone?.let { runCatching { pendingClockOuts.clear(it) } }
    // If the guard signed out while clockOutReply was in flight, drop the reply.
    if (!stillSignedIn(profile)) return
    applyClockOutReply(pending, result)
    // Flush the outbox only if the reply left this clock-out still pending.
    if (_state.value.session == pending) {
        com.ralbedor.guard.n1.outbox.OutboxFlushWorker.enqueue(application, apiBase)
    }
}
