/*
 * Fetches one of the guard's own override requests with a blocking, authorized GET and maps the
 * outcome into an ApiResult. It refuses locally when there is no token, and on success it unwraps
 * the nested request snapshot.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.OwnOverrideRequestDto
import com.ralbedor.guard.n1.api.OwnOverrideRequestResponse
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import java.net.URLEncoder
import okhttp3.Request

/**
 * Reads the guard's own override request by id and unwraps the request snapshot
 * from the server response.
 */
internal suspend fun DutyViewModel.getOverrideDecision(waiting: OverrideAsk.Waiting): ApiResult<OwnOverrideRequestDto> {
    val client = api
    // The id is trimmed and form-encoded so it stays a single path segment; for example " ab/c "
    // becomes "ab%2Fc".
    val path = "/v1/me/override-requests/" + URLEncoder.encode(waiting.requestId.trim(), "UTF-8")
    val token = client.accessToken
    // The path always starts with /v1/, so the health comparison is always true and a blank token
    // alone produces a local 401 without any network call.
    val result: ApiResult<OwnOverrideRequestResponse> = if (path != "/health" && token.isBlank()) {
        ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
    } else {
        val request = client.authorize(Request.Builder().url(client.root + path))

        try {
            // execute blocks the calling thread, and use closes the response once the body has
            // been read.
            client.client.newCall(request).execute().use { response ->
                val raw = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    ApiResult.Ok(client.json.decodeFromString(OwnOverrideRequestResponse.serializer(), raw))
                } else {
                    // The error body is parsed leniently; malformed or empty JSON leaves eb null,
                    // which also makes code and attemptsLeft null below.
                    val eb = runCatching { client.json.decodeFromString(ErrorBody.serializer(), raw) }.getOrNull()
                    val base = GuardApiClient.errorMessage(eb, raw, response.code)
                    // onUnauthorized runs only when a token was actually sent, so the locally
                    // refused case above never reaches it.
                    if (response.code == 401 && token.isNotBlank()) client.onUnauthorized()
                    ApiResult.Err(
                        status = response.code,
                        message = if (response.code == 401 || response.code == 403) {
                            "unauthorized/forbidden (fail closed): $base"
                        } else {
                            base
                        },
                        retryAfterSeconds = RetryAfter.seconds(response.header("Retry-After")),
                        code = eb?.error,
                        attemptsLeft = eb?.attemptsLeft,
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception, including a JSON decode failure on a 2xx body, is turned into a
            // result by asNetworkErr instead of propagating.
            e.asNetworkErr()
        }
    }
    // Success yields only the inner request snapshot, while an Err, whether local, HTTP or
    // network, is returned as is.
    return when (result) {
        is ApiResult.Ok -> ApiResult.Ok(result.value.request)
        is ApiResult.Err -> result
    }
}
