/*
 * Runs an authenticated GET of the guard's rounds and turns every outcome into an ApiResult. A
 * blank token returns Err 401 before any request. A non-2xx reply becomes Err with Retry-After, an
 * error code and attempts left when the body decodes as an ErrorBody. A 2xx body decodes as
 * MyRoundsResponse. execute() blocks the calling thread.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.MyRoundsResponse
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import okhttp3.Request

/** The GET of this guard's rounds. */
internal suspend fun fetchMyRoundsResult(model: DutyViewModel): ApiResult<MyRoundsResponse> {
    val api = model.api
    // The token is read once, so the blank check and the later 401 handling see the same value.
    val accessToken = api.accessToken
    if (accessToken.isBlank()) {
        // Fail closed: never send an unauthenticated GET.
        return ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
    }
    val request =
        Request
            .Builder()
            .url(api.root + "/v1/me/rounds")
            .also { api.applyAuth(it) }.build()
    return try {
        // use closes the response even when decoding throws.
        api.client.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (resp.code !in 200..299) {
                val err =
                    try {
                        // A body that is not an ErrorBody gives null, which leaves code and
                        // attemptsLeft null in the Err.
                        api.json.decodeFromString(ErrorBody.serializer(), raw)
                    } catch (_: Throwable) {
                        null
                    }
                var message = GuardApiClient.errorMessage(err, raw, resp.code)
                // Only act on a 401 when a token was held.
                if (resp.code == 401 && accessToken.isNotBlank()) api.onUnauthorized()
                // A 403 fails closed exactly like a 401.
                if (resp.code == 401 || resp.code == 403) {
                    // For example, a 403 with message "x" becomes "unauthorized/forbidden (fail
                    // closed): x".
                    message = "unauthorized/forbidden (fail closed): $message"
                }
                ApiResult.Err(
                    status = resp.code,
                    message = message,
                    retryAfterSeconds = RetryAfter.seconds(resp.header("Retry-After")),
                    code = err?.error,
                    attemptsLeft = err?.attemptsLeft,
                )
            } else {
                // A 2xx body that fails to decode throws, and the catch below handles it.
                ApiResult.Ok(api.json.decodeFromString(MyRoundsResponse.serializer(), raw))
            }
        }
    } catch (e: Exception) {
        // Any Exception, from the call or from decoding, goes through asNetworkErr.
        e.asNetworkErr()
    }
}
