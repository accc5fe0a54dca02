package com.ralbedor.guard.n1.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.patrol.PatrolSession
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class DutyViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences("sc_guard_native", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(DutyUiState())
    val state: StateFlow<DutyUiState> = _state.asStateFlow()

    private val apiBase: String =
        prefs.getString("n1_api_base_url", "http://10.0.2.2:3011/api/guard-native-poc")
            ?: "http://10.0.2.2:3011/api/guard-native-poc"

    private val outbox = CheckpointOutboxRepository(appContext)

    // Loads the DAR for a closed session; the result is dropped if another session was closed meanwhile.
    private suspend fun fetchDarInternal(sessionId: String) {
        val remote = withContext(Dispatchers.IO) { remoteDar(sessionId) }
        if (_state.value.closedSessionId == sessionId) {
            _state.update { st ->
                when (remote) {
                    is ApiResult.Ok -> st.copy(dar = remote.value, darError = null)
                    is ApiResult.Err -> st.copy(
                        darError = GuardErrorText.sentence(GuardOp.Dar, remote.status, remote.message),
                    )
                }
            }
        }
    }

    // Re-attaches a patrol round restored from disk to the current duty, retrying the route list until it resolves.
    private suspend fun followResumedRound(saved: PatrolSession, dutySessionId: String, siteId: String) {
        val accountId = accountId()
        // A round restored mid-close has its close queued again and a flush scheduled. The flag
        // records whether points were left unvisited.
        if (saved.state == PatrolSessionState.Closing) {
            // Falls back to now when no completion time was saved.
            val closedAt = saved.completedAtEpochMs ?: System.currentTimeMillis()
            outbox.enqueueClose(saved.id, saved.serverRunId, accountId, closedAt, saved.pointsLeftAtClose > 0)
            OutboxFlushWorker.enqueue(getApplication(), apiBase)
        }
        while (true) {
            if (!coroutineContext.isActive) return
            // The duty is checked before and after the network call because the shift can close or
            // change while the call runs. A round from another duty must not be touched.
            if ((ownedDuty() as? WorkingShift.Open)?.duty?.serverSessionId != dutySessionId) return
            val loaded = withContext(Dispatchers.IO) { remoteRoutes(siteId) }
            if ((ownedDuty() as? WorkingShift.Open)?.duty?.serverSessionId != dutySessionId) return

            val fresh = (loaded as? ApiResult.Ok)?.value
            val current = _state.value.route
            val step = when {
                // Order matters. A fresh list settles the outcome either way, so a route held in
                // memory counts only when the fetch failed.
                fresh != null && SosStep.routeMatching(saved, fresh) != null -> RouteListStep.UseFresh
                // The server answered but no route matches this round, so the round is dropped
                // rather than retried.
                fresh != null -> RouteListStep.GiveUp
                current != null && current.id == saved.routeId && current.checkpoints.isNotEmpty() ->
                    RouteListStep.KeepDisk
                else -> RouteListStep.Retry
            }
            when (step) {
                RouteListStep.UseFresh -> {
                    // fresh is non-null on this branch; orEmpty only satisfies the type.
                    val route = SosStep.routeMatching(saved, fresh.orEmpty()) ?: return
                    _state.update { st ->
                        if (st.patrol?.id == saved.id) {
                            st.copy(
                                statusMessage = if (st.route == null) "Ronda retomada: " + route.name else st.statusMessage,
                                route = route,
                                patrol = st.patrol ?: saved,
                            )
                        } else {
                            st
                        }
                    }
                    refreshPointVerdicts()
                    return
                }
                RouteListStep.KeepDisk -> {
                    refreshPointVerdicts()
                    return
                }
                RouteListStep.GiveUp -> {
                    // The saved round is erased only while it is still the active one.
                    if (_state.value.patrol?.id != saved.id) return
                    withContext(Dispatchers.IO) { forgetSavedPatrol(accountId) }
                    _state.update { st ->
                        if (st.patrol?.id == saved.id) {
                            st.copy(statusMessage = "Ronda no disponible", route = null, patrol = null)
                        } else {
                            st
                        }
                    }
                    return
                }
                // Failed fetches retry every 15 s until the duty changes or the coroutine is
                // cancelled.
                RouteListStep.Retry -> delay(15_000L)
            }
        }
    }
}
