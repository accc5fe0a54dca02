/*
 * A new API client is created for each call. It posts the JSON-encoded credentials to the token
 * path under the client's root. Only status 200 is decoded as a token. Every other status becomes
 * an error carrying the code, a message, any Retry-After value and fields from an optional error
 * body.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.TokenRequest
import com.ralbedor.guard.n1.api.TokenResponse
import com.ralbedor.guard.n1.api.asNetworkErr

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Exchanges the guard's e-mail and password for an access token.
 * Transport and parse failures come back as network errors.
 */
class SignInRequest(private val email: String, private val password: String) {
    suspend fun run(): ApiResult<TokenResponse> {
        val client = GuardApiClient(ApiEndpoints.base)
        val payload = client.json.encodeToString(TokenRequest.serializer(), TokenRequest(email, password))
        val request = Request.Builder()
            .url(client.root + "/v1/auth/token")
            .header("Content-Type", "application/json")
            .post(payload.toRequestBody(client.media))
            .build()
        val response = try {
            // execute blocks the calling thread; the shown caller runs this on the IO dispatcher.
            client.client.newCall(request).execute()
        } catch (e: Exception) {
            return e.asNetworkErr()
        }
        return try {
            // use closes the response whether decoding succeeds or throws.
            response.use {
                // A missing body is read as empty text.
                val text = it.body?.string() ?: ""
                val code = it.code
                if (code == 200) {
                    ApiResult.Ok(client.json.decodeFromString(TokenResponse.serializer(), text))
                } else {
                    // An error body that is not valid JSON leaves body null; errorMessage still
                    // gets the raw text and the code.
                    val body = runCatching {
                        client.json.decodeFromString(ErrorBody.serializer(), text)
                    }.getOrNull()
                    val message = GuardApiClient.errorMessage(body, text, code)
                    // A 401 only signs out when a session token was in use.
                    if (code == 401 && client.accessToken.isNotBlank()) {
                        client.onUnauthorized()
                    }
                    // Both 401 and 403 get the same prefix on the message; the numeric code is
                    // kept separately in the result.
                    val reason = if (code == 401 || code == 403) {
                        "unauthorized/forbidden (fail closed): $message"
                    } else {
                        message
                    }
                    ApiResult.Err(
                        it.code,
                        reason,
                        RetryAfter.seconds(it.header("Retry-After")),
                        body?.error,
                        body?.attemptsLeft,
                    )
                }
            }
        } catch (e: Exception) {
            e.asNetworkErr()
        }
    }
}
