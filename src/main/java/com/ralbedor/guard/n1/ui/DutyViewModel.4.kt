package com.ralbedor.guard.n1.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.session.GuardCredentialStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DutyViewModel(application: Application) : AndroidViewModel(application) {

    private val credentials = GuardCredentialStore(application)
    private val pendingClockOuts = PendingClockOutStore(application)

    private val _state = MutableStateFlow(
        DutyUiState(
            organizationId = credentials.organizationId,
            guardEmail = credentials.guardEmail,
            guardName = credentials.guardName,
            authenticated = credentials.isAuthenticated(),
        ),
    )

    private var closingShiftId: String? = null

    private fun applyClockOutReply(pending: DutySession.ClockOutPending, result: ApiResult<*>) {
        // Captured before the update so the follow-up below runs only for a reply to the session
        // still pending, not a stale one.
        val wasPending = _state.value.session == pending
        _state.update { state ->
            if (state.session != pending) {
                state
            } else {
                // A 404 for an already closed session counts as a successful clock-out.
                val closed = when (result) {
                    is ApiResult.Ok -> true
                    is ApiResult.Err -> result.status == 404 &&
                        result.message.contains("session_not_found_or_inactive")
                }
                if (closed) {
                    state.copy(
                        session = DutySession.Idle,
                        closedSessionId = pending.serverSessionId,
                        statusMessage = "Turno cerrado. Ya no compartes tu ubicaci\u00f3n.",
                        errorMessage = null,
                        isSubmitting = false,
                    )
                } else {
                    // Only Err reaches here, since Ok always counts as closed. Location sharing
                    // has stopped even though the server did not confirm.
                    state.copy(
                        statusMessage = "Salida sin confirmar. Ya no compartes tu ubicaci\u00f3n.",
                        errorMessage = GuardErrorText.sentence(GuardOp.ClockOut, result as ApiResult.Err),
                        isSubmitting = false,
                    )
                }
            }
        }
        // Runs the close-out steps only when this reply actually moved the pending session to
        // Idle.
        if (wasPending && _state.value.closedSessionId == pending.serverSessionId) {
            onClockOutConfirmed(pending)
        }
    }

    private fun onClockOutConfirmed(pending: DutySession.ClockOutPending) {
        val account = accountId()
        if (account.isNotBlank()) {
            // A blank account skips clearing, and a failed clear is ignored so the rest of the
            // close-out still runs.
            runCatching { pendingClockOuts.clear(account) }
        }
        val shiftId = closingShiftId
        if (!shiftId.isNullOrBlank()) {
            _state.update { it.withShiftFinished(shiftId) }
        }
        // Reset so a later clock-out does not reuse this shift id.
        closingShiftId = null
        credentials.profile.value?.let { loadSessionSite(it) }
        viewModelScope.launch {
            onSessionClosed(pending)
        }
    }

}
