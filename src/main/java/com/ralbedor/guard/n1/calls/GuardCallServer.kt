package com.ralbedor.guard.n1.calls

import android.content.Context

import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.CallEndDto
import com.ralbedor.guard.n1.api.CallEnvelopeDto
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.IceServerDto
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.session.GuardCredentialStore

import java.net.URLEncoder

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Seam through which the call services and screen start and query calls on the server. */
internal class GuardCallServer(private val ctx: Context) {

    /**
     * Each call builds a fresh client with the access token read at that moment, so a refreshed
     * token is used on the next request.
     */
    private suspend fun <T> io(block: (GuardApiClient) -> ApiResult<T>): ApiResult<T> =
        withContext(Dispatchers.IO) {
            block(GuardApiClient(ApiEndpoints.base, GuardCredentialStore.get(ctx).accessToken()))
        }

    /** Start a call. A 409 maps to [StartResult.Busy]; any other failure, or a reply without a
     *  call, maps to [StartResult.Failed]. */
    suspend fun start(mode: CallMode): StartResult =
        when (val r = io { it.startCall(mode) }) {
            is ApiResult.Ok -> r.value.call?.let { StartResult.Started(it.id) } ?: StartResult.Failed
            is ApiResult.Err -> if (r.status == 409) StartResult.Busy else StartResult.Failed
        }

    /** ICE servers from the server, or an empty list when the request fails. */
    suspend fun iceServers(): List<IceServerDto> =
        (io { it.iceServers() } as? ApiResult.Ok)?.value?.iceServers ?: emptyList()

    suspend fun answer(callId: String): Boolean =
        io { it.answerCall(callId) } is ApiResult.Ok

    suspend fun signal(type: String, callId: String, payload: JsonElement): Boolean =
        io { it.signalCall(type, callId, payload) } is ApiResult.Ok

    /** Ends [callId] on the server; [failed] tells it the call broke rather than was hung up. */
    suspend fun end(callId: String, failed: Boolean): Boolean =
        io { client ->
            val path = "/v1/calls/" + URLEncoder.encode(callId, Charsets.UTF_8.name()) + "/end"
            val body = client.json.encodeToString(CallEndDto.serializer(), CallEndDto(failed))
            val token = client.accessToken
            // With a blank token no request is sent at all.
            if (token.isBlank()) {
                ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
            } else {
                val builder = Request.Builder().url(client.root + path)
                client.applyAuth(builder)
                builder.header("Content-Type", "application/json")
                val request = builder.post(body.toRequestBody(client.media)).build()
                try {
                    // use closes the response even when decoding throws.
                    client.client.newCall(request).execute().use { response ->
                        val text = response.body?.string() ?: ""
                        val code = response.code
                        // Only 200 counts as success, so other 2xx codes become errors.
                        if (code == 200) {
                            ApiResult.Ok(client.json.decodeFromString(CallEnvelopeDto.serializer(), text))
                        } else {
                            // Error bodies that are not the expected JSON still yield a
                            // message from the raw text.
                            val error = runCatching {
                                client.json.decodeFromString(ErrorBody.serializer(), text)
                            }.getOrNull()
                            val message = GuardApiClient.errorMessage(error, text, code)
                            // A 401 clears the credentials only if a token was actually sent.
                            if (code == 401 && !token.isBlank()) client.onUnauthorized()
                            ApiResult.Err(
                                response.code,
                                if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
                                RetryAfter.seconds(response.header("Retry-After")),
                                error?.error,
                                error?.attemptsLeft,
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including a failure to decode a 200 reply, is reported as
                    // a network error.
                    e.asNetworkErr()
                }
            }
        } is ApiResult.Ok

    /** Reconcile the local call view against the server's current call. */
    suspend fun reconcile(session: CallSession) {
        // A failed lookup leaves the local view untouched.
        val r = io { it.myCall() } as? ApiResult.Ok ?: return
        val call = r.value.call
        val local = session.view.value
        // While busy, only check whether the local call is still the server's call. Nothing is
        // started or ended from here.
        if (local.busy) {
            // The call the view is busy with is no longer the server's call.
            if (local.callId != null && call?.id != local.callId) session.finish(CallEnd.Gone)
            return
        }
        if (call == null) return
        if (call.id == local.callId) return // already the local call
        // An incoming call that is still ringing is replayed as a state frame, as if it had come
        // from signalling.
        if (call.callerSide == "peer" && call.state == "ringing")
            session.onFrame(CallFrame.State(call.id, false, CallMode.from(call.mode) ?: CallMode.Voice,
                "ringing", call.callerName, null))
        else if (call.state == "active") {
            // End the active call on the server.
            end(call.id, failed = true)
        }
    }
}
