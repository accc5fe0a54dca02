/*
 * Sends an authenticated GET for the site roster through the view model's shared api client and
 * turns the HTTP outcome into an ApiResult. A blank token returns Err 401 before any request is
 * built. A 2xx body is decoded as SitesResponse. Any other status builds an Err from an optional
 * ErrorBody, adding a fail-closed prefix for 401 and 403.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.SitesResponse
import com.ralbedor.guard.n1.api.asNetworkErr
import okhttp3.Request

/**
 * `GET /v1/sites` - the roster sites. A blank access token and a 401/403
 * answer fail closed; transport and parse failures become network errors.
 */
internal suspend fun DutyViewModel.fetchSites(): ApiResult<SitesResponse> {
    val accessToken = api.accessToken
    // The check runs before the request is built, so no call goes out without credentials.
    if (accessToken.isBlank()) {
        return ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
    }
    val request = Request.Builder().url(api.root + "/v1/sites").also { api.applyAuth(it) }.build()
    return try {
        api.client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (resp.code in 200..299) {
                ApiResult.Ok(api.json.decodeFromString(SitesResponse.serializer(), body))
            } else {
                // A body that is not a JSON ErrorBody gives null, so code and attemptsLeft stay
                // null and errorMessage falls back to the raw body.
                val err = runCatching { api.json.decodeFromString(ErrorBody.serializer(), body) }
                    .getOrNull()
                val message = GuardApiClient.errorMessage(err, body, resp.code)
                // Only 401 calls onUnauthorized; 403 just gets the fail-closed prefix.
                if (resp.code == 401 && accessToken.isNotBlank()) api.onUnauthorized()
                ApiResult.Err(
                    status = resp.code,
                    message = if (resp.code == 401 || resp.code == 403) {
                        "unauthorized/forbidden (fail closed): $message"
                    } else {
                        message
                    },
                    retryAfterSeconds = RetryAfter.seconds(resp.header("Retry-After")),
                    code = err?.error,
                    attemptsLeft = err?.attemptsLeft,
                )
            }
        }
    } catch (e: Exception) {
        // Transport failures and a SitesResponse decode failure on a 2xx body both end here.
        e.asNetworkErr()
    }
}
