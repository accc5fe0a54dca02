/*
 * Fetches a duty's task list with a GET through the shared API client and returns either the tasks
 * or an ApiResult.Err. A blank access token yields a 401 error without sending any request.
 * Otherwise a non-2xx reply becomes an Err that carries the parsed error body's fields and the
 * Retry-After value. Any thrown exception becomes a network error.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.TaskInstancesResponse
import com.ralbedor.guard.n1.api.asNetworkErr
import okhttp3.Request

/** The duty's tasks when the /tasks call lands, else the failure. */
suspend fun DutyViewModel.refreshTasksResult(sessionId: String) = run {
    val client = api
    val path = "/v1/duty/$sessionId/tasks"
    val result: ApiResult<TaskInstancesResponse> =
        if (path != "/health" && client.accessToken.isBlank()) {
            // Fail closed: no request goes out without an access token.
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val request = Request.Builder()
                .url(client.root + path)
                .header("Authorization", "Bearer ${client.accessToken}")
                .build()
            try {
                // use closes the response even when decoding throws, so a malformed 2xx body
                // reaches the catch below and is reported as a network error.
                client.client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    val code = response.code
                    if (code !in 200 until 300) {
                        // Error bodies may not be JSON; a failed decode leaves body null, so
                        // errorMessage falls back to the raw text and the status code.
                        val body = runCatching {
                            client.json.decodeFromString(ErrorBody.serializer(), text)
                        }.getOrNull()
                        val message = GuardApiClient.errorMessage(body, text, code)
                        // Only a real token that the server rejected triggers onUnauthorized; the
                        // blank-token branch above never reaches this line.
                        if (code == 401 && client.accessToken.isNotBlank()) {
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
                        ApiResult.Ok(client.json.decodeFromString(TaskInstancesResponse.serializer(), text))
                    }
                }
            } catch (e: Exception) {
                e.asNetworkErr()
            }
        }
    when (result) {
        is ApiResult.Ok -> ApiResult.Ok(result.value.tasks)
        is ApiResult.Err -> result
    }
}
