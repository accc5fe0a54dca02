/*
 * Fetches the incident-type catalog with a bearer-token GET on the IO dispatcher and turns the
 * HTTP outcome into an ApiResult, then applies it to the state flow back in the launching
 * coroutine. The status code, error body, Retry-After header and thrown exceptions all map into
 * that one ApiResult shape, so the caller only branches on Ok or Err. The account check runs after
 * the network wait, so the account passed in must still be the current one when the result
 * arrives.
 */
package com.ralbedor.guard.n1.ui

import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.IncidentTypesResponse
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.incident.IncidentTypeChoice
import com.ralbedor.guard.n1.incident.IncidentTypes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Refresh the incident catalog for [account] and publish it into the state.
 * Inactive types are dropped and an empty catalog falls back to the built-in
 * defaults; a failed fetch, or an account switch meanwhile, leaves the state alone.
 */
internal fun DutyViewModel.loadIncidentTypes(account: String) {
    viewModelScope.launch {
        // The whole exchange, including reading the body and decoding the JSON, runs on the IO
        // dispatcher. Only the finished ApiResult comes back to the launching coroutine.
        val remote: ApiResult<IncidentTypesResponse> = withContext(Dispatchers.IO) {
            val client = api
            val accessToken = client.accessToken
            if (accessToken.isBlank()) {
                // With no token, no request is sent and the result is a local 401 Err.
                // onUnauthorized is not called on this path.
                return@withContext ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
            }
            val request = Request.Builder()
                .url(client.root + "/v1/incident-types")
                .header("Authorization", "Bearer $accessToken")
                .build()
            try {
                // use closes the response whether decoding succeeds or throws. The body is read
                // once into text because a response body can only be consumed once.
                client.client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    val code = response.code
                    if (code !in 200..299) {
                        // A body that is not an ErrorBody still yields a message from the raw text.
                        val body = runCatching {
                            client.json.decodeFromString(ErrorBody.serializer(), text)
                        }.getOrNull()
                        val message = GuardApiClient.errorMessage(body, text, code)
                        if (code == 401 && accessToken.isNotBlank()) {
                            client.onUnauthorized()
                        }
                        // A 403 whose message is "denied" becomes "unauthorized/forbidden (fail
                        // closed): denied". Any non-2xx code other than 401 or 403 keeps the plain
                        // message.
                        val shown = if (code == 401 || code == 403) {
                            "unauthorized/forbidden (fail closed): $message"
                        } else {
                            message
                        }
                        ApiResult.Err(
                            response.code,
                            shown,
                            RetryAfter.seconds(response.header("Retry-After")),
                            body?.error,
                            body?.attemptsLeft,
                        )
                    } else {
                        // A 2xx body that fails to decode throws here, and the catch below turns
                        // that into a network-style Err.
                        ApiResult.Ok(client.json.decodeFromString(IncidentTypesResponse.serializer(), text))
                    }
                }
            } catch (e: Exception) {
                asNetworkErr(e)
            }
        }
        // Because the account is compared after the await, a result fetched for an account that is
        // no longer current is discarded.
        if (remote is ApiResult.Ok && accountId() == account) {
            val types = remote.value.types
                .filter { it.active }
                .map { IncidentTypeChoice(it.key, it.label) }
            _state.update { s ->
                s.copy(incidentTypes = types.ifEmpty { IncidentTypes.defaults })
            }
        }
    }
}
