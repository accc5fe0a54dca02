package com.ralbedor.guard.n1.threads

import android.content.Context
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.EventsTicketDto
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.calls.SignalEvent
import com.ralbedor.guard.n1.session.GuardCredentialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Live signal channel (SSE) for the secure-threads surface. SSE is treated as a *signal*:
 * each (re)connect mints a one-time events ticket, then the event stream is read with a
 * blocking BufferedSource loop and reconnected with exponential backoff. A dedicated
 * client with a 45 s read timeout is used for the stream. Fail closed: a 401/403 on the
 * ticket mint terminates the stream.
 */
internal object ThreadLive {

    private val notice = MutableStateFlow<String?>(null)

    /** The last notice left for the screens (see [setAdvisory]). */
    val advisory: StateFlow<String?> = notice

    fun setAdvisory(context: Context, advisory: String) {
        notice.value = advisory
    }

    /**
     * The call signalling of the stream: [SignalEvent.Open] on each connect, [SignalEvent.Closed]
     * when it drops, and every call frame; the client is built with the token stored at each
     * attempt.
     */
    fun signals(context: Context): Flow<SignalEvent> {
        val app = context.applicationContext
        return signals({ GuardApiClient(ApiEndpoints.base, GuardCredentialStore.get(app).accessToken()) })
            .mapNotNull { s ->
                when (s) {
                    ThreadSignal.Connected -> SignalEvent.Open
                    ThreadSignal.Dropped -> SignalEvent.Closed
                    is ThreadSignal.Call -> SignalEvent.Received(s.frame)
                    else -> null
                }
            }
    }

    /**
     * Cold [Flow] of thread signals. Each collection owns its own reconnect loop bound to
     * the collector's scope, so on `awaitClose` both the open OkHttp call and the launched
     * loop are cancelled. [onLive] hears true on each connect and false when it drops.
     */
    fun signals(api: () -> GuardApiClient, onLive: (Boolean) -> Unit = {}): Flow<ThreadSignal> = callbackFlow {
        // Holds the in-flight stream call so awaitClose, on another thread, can cancel a blocking
        // execute().
        val live = AtomicReference<Call?>(null)
        val loop = launch(Dispatchers.IO) {
            var backoffMs = 1_000L
            while (isActive) {
                // Re-read on every attempt so each ticket mint uses the client's current token and
                // root.
                val client = api()
                val jwt = client.accessToken
                // Fail closed: a missing/blank operative token must not mint a ticket.
                val ticket = if (jwt.isBlank()) {
                    // Synthesised as a 401, so the when below treats a blank token as terminal.
                    ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
                } else {
                    val ticketReq = Request.Builder()
                        .url("${client.root}/v1/events/ticket")
                        .apply { client.applyAuth(this) }
                        .header("Content-Type", "application/json")
                        .post("{}".toRequestBody(client.media))
                        .build()
                    try {
                        client.client.newCall(ticketReq).execute().use { resp ->
                            val body = resp.body?.string().orEmpty()
                            if (resp.code != 200) {
                                val parsed = runCatching {
                                    client.json.decodeFromString(ErrorBody.serializer(), body)
                                }.getOrNull()
                                var msg = GuardApiClient.errorMessage(parsed, body, resp.code)
                                // Fail closed on a hard ticket-mint auth failure: notify the
                                // client so the operative credential is dropped.
                                if (resp.code == 401 && jwt.isNotBlank()) client.onUnauthorized()
                                if (resp.code == 401 || resp.code == 403) {
                                    msg = "unauthorized/forbidden (fail closed): $msg"
                                }
                                ApiResult.Err(resp.code, msg, RetryAfter.seconds(resp.header("Retry-After")),
                                    parsed?.error, parsed?.attemptsLeft)
                            } else {
                                ApiResult.Ok(client.json.decodeFromString(EventsTicketDto.serializer(), body))
                            }
                        }
                    } catch (e: Exception) {
                        asNetworkErr(e)
                    }
                }
                when (ticket) {
                    is ApiResult.Err -> {
                        // A hard auth failure is TERMINAL: close the flow so the collector
                        // stops and no further tickets are minted.
                        if (ticket.status == 401 || ticket.status == 403) {
                            // close() ends the collector's flow; the return stops the loop, so no
                            // further ticket is minted.
                            close()
                            return@launch
                        }
                        // otherwise fall through to a backoff + reconnect below
                    }
                    is ApiResult.Ok -> {
                        val eventsReq = Request.Builder()
                            .url("${client.root}/v1/events/stream")
                            .header("X-Events-Ticket", ticket.value.ticket)
                            .header("Accept", "text/event-stream")
                            .get().build()
                        // Dedicated client for the stream with a 45 s read timeout.
                        val sse = client.client.newBuilder().readTimeout(45, TimeUnit.SECONDS).build()
                        val call = sse.newCall(eventsReq)
                        // Publish before the re-check: a cancel that raced before this is
                        // caught by isActive so the call is cancelled rather than left unowned.
                        live.set(call)
                        // If cancellation happened before set(), awaitClose may have found nothing
                        // to cancel; cancelling here makes execute() fail at once instead of
                        // blocking.
                        if (!isActive) call.cancel()
                        try {
                            call.execute().use { resp ->
                                val source = resp.body
                                if (resp.isSuccessful && source != null) {
                                    // Backoff resets only after a successful connect, so ticket or
                                    // HTTP failures keep growing the delay.
                                    backoffMs = 1_000L
                                    // trySend never suspends; if the channel is full or closed the
                                    // signal is dropped.
                                    onLive(true)
                                    trySend(ThreadSignal.Connected)
                                    try {
                                        LiveFrames.read(source.source()) { event, data ->
                                            // Frames with no event line never signal.
                                            val e = event ?: return@read
                                            LiveFrames.signal(e, data)?.let { trySend(it) }
                                        }
                                    } finally {
                                        // Report every attempt that ends after connecting,
                                        // so a subscriber can reconcile the reconnect gap.
                                        onLive(false)
                                        trySend(ThreadSignal.Dropped)
                                    }
                                }
                                // non-200: fall through to backoff, then reconnect
                            }
                        } catch (t: Throwable) {
                            // didn't reach it or the stream dropped; backoff + reconnect
                        }
                        // Clear the published handle once this attempt's call is gone.
                        live.set(null)
                    }
                }
                // Reached after any failed or ended attempt, except a terminal auth failure.
                delay(backoffMs)
                // Delays run 1, 2, 4, 8, 16, then 30 s each time while attempts keep failing.
                backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
            }
        }
        awaitClose {
            // Let blocking `execute()` callers unblock on cancel.
            live.getAndSet(null)?.cancel()
            // Cancels the loop after the call, so a blocked read is released first.
            loop.cancel()
        }
    }
}
