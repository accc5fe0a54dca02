/*
 * Fetches one of the user's SOS records by id with a blocking, authorized GET. It returns the
 * decoded record, or an ApiResult.Err for a missing token, an HTTP error or a thrown exception.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.OwnSosDto
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import java.net.URLEncoder
import okhttp3.Request

internal suspend fun DutyViewModel.getSosCentral(id: String): ApiResult<OwnSosDto> {
    val client = api
    // Trimming and form-encoding keep the id a single segment, so "a b" is sent as "a+b".
    val path = "/v1/sos/" + URLEncoder.encode(id.trim(), "UTF-8")
    val token = client.accessToken
    // This returns early with a local 401 whenever the token is blank, because the path never
    // equals /health.
    if (path != "/health" && token.isBlank()) {
        return ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
    }
    val request = client.authorize(Request.Builder().url(client.root + path))

    return try {
        client.client.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: ""
            if (response.isSuccessful) {
                ApiResult.Ok(client.json.decodeFromString(OwnSosDto.serializer(), raw))
            } else {
                val eb = runCatching { client.json.decodeFromString(ErrorBody.serializer(), raw) }.getOrNull()
                val base = GuardApiClient.errorMessage(eb, raw, response.code)
                // Only a 401 after a token was sent triggers onUnauthorized; a 403 just gets the
                // fail-closed prefix.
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
        // A decode failure on a success body also lands here.
        e.asNetworkErr()
    }
}
