package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Signs the backend session out: POST `/v1/auth/logout`. 204 is
 * `Ok`; a failure returns typed for its caller to word. A missing
 * token fails closed without a request.
 */
suspend fun logoutRequest(model: DutyViewModel): ApiResult<Unit> {
  val api = model.api
  val token = api.accessToken
  if (token.isBlank()) {
    return ApiResult.Err(
      401,
      "unauthorized: missing access token (fail closed)",
    )
  }
  // OkHttp's POST needs a body, so an empty JSON object is sent.
  val req = Request.Builder()
    .url("${api.root}/v1/auth/logout")
    .apply { api.applyAuth(this) }
    .header("Content-Type", "application/json")
    .post("{}".toRequestBody(api.media))
    .build()
  return try {
    // The call blocks, and `use` closes the response on every path.
    api.client.newCall(req).execute().use { resp ->
      val text = resp.body?.string().orEmpty()
      // Only 204 counts as success; any other code, 200 included, is an error.
      if (resp.code == 204) {
        ApiResult.Ok(Unit)
      } else {
        // A body that is not ErrorBody JSON leaves parsed null, and the message falls back to the
        // raw text.
        val parsed = runCatching {
          api.json.decodeFromString(ErrorBody.serializer(), text)
        }.getOrNull()
        val message = GuardApiClient.errorMessage(parsed, text, resp.code)
        // A 401 on a held token tells the client its session is gone.
        if (resp.code == 401 && token.isNotBlank()) api.onUnauthorized()
        val shown =
          if (resp.code == 401 || resp.code == 403) {
            "unauthorized/forbidden (fail closed): $message"
          } else {
            message
          }
        ApiResult.Err(
          resp.code,
          shown,
          RetryAfter.seconds(resp.header("Retry-After")),
          parsed?.error,
          parsed?.attemptsLeft,
        )
      }
    }
  } catch (e: Exception) {
    // Any thrown exception comes back as a network error instead of propagating.
    asNetworkErr(e)
  }
}
