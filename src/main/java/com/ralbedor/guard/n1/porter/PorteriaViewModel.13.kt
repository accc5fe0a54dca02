package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.PorterEntryDto
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import io.sentry.CombinedScopeView
import io.sentry.JsonObjectSerializer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One minute, e.g. an offer made at 1_000 ms can be undone until 61_000 ms.
 */
internal const val UNDO_WINDOW_MS = 60_000L

class PorteriaViewModel(
    private val store: CombinedScopeView,
    private val api: JsonObjectSerializer,
    private val accountId: () -> String,
    private val siteId: () -> String?,
    private val nowEpochMs: () -> Long,
    porterEnabled: Boolean,
    onlineSignal: StateFlow<Boolean>,
) {
    private val _state =
        MutableStateFlow(
            PorteriaUiState(siteId = siteId(), porterEnabled = porterEnabled, isOnline = onlineSignal.value),
        )
    val state: StateFlow<PorteriaUiState> = _state.asStateFlow()

    suspend fun undoOffered() {
        val offered =
            when (val existing = _state.value.undo) {
                is EntryUndo.Offered -> existing
                is EntryUndo.Refused -> existing.retry ?: return
                else -> return
            }

        // The age counts from the original offer, so retrying a refused offer gets no new minute.
        // A stale offer is refused with no retry, so it can't be tried again.
        if (nowEpochMs() - offered.atEpochMs > UNDO_WINDOW_MS) {
            _state.update {
                it.copy(
                    undo = EntryUndo.Refused("Pasó el minuto", retry = null),
                )
            }
            return
        }

        // Guard the window first; only a fresh offer may claim the lock.
        val key = offered.visitLocalId
        // getAndUpdate returns the set from before the add, so only the caller whose key was not
        // already there goes on; the others return before the try and leave the owner's claim in
        // place.
        val claimed = _state.getAndUpdate { it.copy(undoing = it.undoing + key) }
        if (key in claimed.undoing) return
        try {
            if (offered.exit) {
                undoExit(offered)
            } else {
                undo(offered)
            }
        } finally {
            // The claim is released even when the undo throws, so this visit can be undone again
            // later.
            _state.update { it.copy(undoing = it.undoing - key) }
        }
    }

    // Reverses the check-out of the offered visit, locally if it was never sent, else on the server.
    private suspend fun undoExit(offered: EntryUndo.Offered) {
        val accountId = accountId()
        val siteAtStart = siteId() ?: return
        val visitEvents = store.listFor(accountId, siteAtStart).filter { it.visitLocalId == offered.visitLocalId }
        val exitEvent = visitEvents.firstOrNull { it.kind == "check_out" }
        if (exitEvent == null) {
            // Nothing to undo; already gone -- non-destructive.
            settleUndo(offered, null)
            hydrate()
            return
        }

        // Never reached the building: drop it locally, it can't leak.
        if (store.deleteUnsent(exitEvent.clientEventId, accountId)) {
            settleUndo(offered, EntryUndo.Undone)
            hydrate()
            return
        }

        // If the check-out has no server id, the check-in's server id is used instead.
        val visitId = exitEvent.serverVisitId ?: visitEvents.firstOrNull { it.isCheckIn }?.serverVisitId
        val reached = exitEvent.syncState == PorterSyncStage.CONFIRMED
        // Only a confirmed check-out is reversed on the server; anything else is refused but keeps
        // the offer for a retry.
        if (!reached || visitId == null) {
            _state.update {
                it.copy(
                    undo = EntryUndo.Refused("Sin respuesta", offered),
                )
            }
            return
        }

        // A write the building already has: reverse it on the server.
        _state.update { it.copy(undo = EntryUndo.Sending(offered)) }
        @Suppress("UNCHECKED_CAST")
        val client = (api.jsonReflectionObjectSerializer as () -> GuardApiClient)()
        val path = "/v1/visits/$visitId/undo-exit"
        val okCodes = setOf(200)
        val accessToken = client.accessToken
        val raw =
            if (accessToken.isBlank()) {
                ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
            } else {
                val builder = Request.Builder()
                builder.url(client.root + path)
                client.applyAuth(builder)
                builder.header("Content-Type", "application/json")
                val request = builder.post("{}".toRequestBody(client.media)).build()
                try {
                    client.client.newCall(request).execute().use { response ->
                        val code = response.code
                        val text = response.body?.string() ?: ""
                        if (code !in okCodes) {
                            val body =
                                runCatching { client.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                            val message = GuardApiClient.errorMessage(body, text, code)
                            if (code == 401 && !accessToken.isBlank()) {
                                client.onUnauthorized()
                            }
                            ApiResult.Err(
                                response.code,
                                if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
                                RetryAfter.seconds(response.header("Retry-After")),
                                body?.error,
                                body?.attemptsLeft,
                            )
                        } else {
                            ApiResult.Ok(client.json.decodeFromString(PorterEntryDto.serializer(), text))
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions thrown by the call become a network error instead of escaping.
                    asNetworkErr(e)
                }
            }
        val result =
            when (raw) {
                is ApiResult.Ok -> ApiResult.Ok(Unit)
                is ApiResult.Err -> raw
            }
        when (val done = result.doneWhen("not_checked_out")) {
            is ApiResult.Ok -> {
                // The local check-out event is deleted only after the server has accepted the
                // undo.
                store.delete(exitEvent.clientEventId, accountId)
                settleUndo(offered, EntryUndo.Undone)
                hydrate()
                refreshOpen()
            }
            is ApiResult.Err ->
                _state.update {
                    it.copy(
                        undo = undoRefusal(done, offered),
                    )
                }
        }
    }

}
