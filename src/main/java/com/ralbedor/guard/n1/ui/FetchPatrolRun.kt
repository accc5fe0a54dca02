/*
 * Issues one blocking GET for a patrol run with the stored token as a bearer header, returning
 * early without a request when the token is blank. The body is read once, then decoded as
 * PatrolRunDto or turned into an Err detailed from an optional JSON error body.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.PatrolRunDto
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import okhttp3.Request

/**
 * Fetches a single patrol run. Non-2xx responses come back as [ApiResult.Err] (401/403 marked as
 * fail closed); transport and decoding failures become network errors.
 */
internal suspend fun DutyViewModel.fetchPatrolRun(runId: String): ApiResult<PatrolRunDto> {
    val path = "/v1/patrols/" + runId
    val accessToken = api.accessToken
    // Without a token every call except the health check fails closed.
    if (path != "/health" && accessToken.isBlank()) {
        return ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
    }
    val request = Request.Builder()
        .url(StringBuilder().append(api.root).append(path).toString())
        .header("Authorization", "Bearer $accessToken")
        .build()
    return try {
        // use closes the response on every path, including when decoding throws.
        api.client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            val code = response.code
            if (code !in 200..299) {
                // runCatching turns a non-JSON or empty error body into null instead of throwing.
                val body = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                val message = GuardApiClient.errorMessage(body, text, code)
                // Only a 401 for a token that was actually sent calls api.onUnauthorized.
                if (code == 401 && accessToken.isNotBlank()) {
                    api.onUnauthorized()
                }
                val shown = if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message
                // When the error body did not parse, the error code and attempts left are null.
                ApiResult.Err(
                    response.code,
                    shown,
                    RetryAfter.seconds(response.header("Retry-After")),
                    body?.error,
                    body?.attemptsLeft,
                )
            } else {
                ApiResult.Ok(api.json.decodeFromString(PatrolRunDto.serializer(), text))
            }
        }
    } catch (e: Exception) {
        // Decoding failures from a 2xx body also land here.
        e.asNetworkErr()
    }
}
