/*
 * Uploads this device's push token to the backend as background work under WorkManager. The
 * companion's enqueue schedules one unique job that needs a network and carries the token as
 * input. doWork reads the stored access token and works out a device id. It then builds an
 * authenticated PUT by hand on the API client's HTTP objects and maps the outcome to a WorkManager
 * result.
 */
package com.ralbedor.guard.n1.push

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.PushTokenResponse
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.session.GuardCredentialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Registers the push token for this device. Transient failures (network, timeout, 429, 5xx)
 * return `Retry` so WorkManager reschedules; other errors return `Failure`.
 */
class PushTokenWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The access token is read again on every run, so a retried job uses whatever token is
        // stored at that moment.
        val accessToken = GuardCredentialStore.get(applicationContext).accessToken()
        val client = GuardApiClient(ApiEndpoints.base, accessToken)
        // Uses the secure Android id when there is one. If it is null or blank, the id is built
        // from the device model: lowercased, with every character outside a-z, 0-9, '.', '_', ':'
        // and '-' turned into '-'. For example, model "Pixel 7" gives "android-pixel-7".
        val deviceId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() } ?: "android-${Build.MODEL.lowercase().replace(Regex("[^a-z0-9._:-]"), "-")}"
        val tokenStr = inputData.getString("pushToken").orEmpty()
        // With no access token or no push token there is nothing to send, so the job reports
        // success and is never retried.
        if (accessToken.isBlank() || tokenStr.isBlank()) return@withContext Result.success()

        val path = "/v1/devices/$deviceId/push-token"
        val payload = client.json.encodeToString(mapOf("token" to tokenStr))
        val r = if (client.accessToken.isBlank()) {
            // fail closed without a token instead of sending an anonymous request
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            // The request is built by hand: the client root plus the device path, the client's
            // auth, a JSON content type, and a PUT body of the form {"token": ...}.
            val builder = Request.Builder().url(client.root + path)
            client.applyAuth(builder)
            builder.header("Content-Type", "application/json")
            builder.put(payload.toRequestBody(client.media))
            val request = builder.build()
            try {
                // The use block closes the response on every path; the body is read in full as
                // text before the status is checked.
                client.client.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    val code = response.code
                    if (code == 200) {
                        // Only status 200 counts as success; any other 2xx goes to the error
                        // branch. If the success body fails to decode, it throws, and the catch
                        // below handles it.
                        ApiResult.Ok(client.json.decodeFromString<PushTokenResponse>(text))
                    } else {
                        // An error body that does not parse becomes null, so errorMessage has to
                        // work from the raw text and the status code.
                        val body = runCatching { client.json.decodeFromString<ErrorBody>(text) }.getOrNull()
                        val message = GuardApiClient.errorMessage(body, text, code)
                        // onUnauthorized runs only for a 401 sent with a token; a 403 only changes
                        // the message.
                        if (code == 401 && client.accessToken.isNotBlank()) {
                            client.onUnauthorized()
                        }
                        val fullMessage = if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message
                        ApiResult.Err(
                            response.code,
                            fullMessage,
                            RetryAfter.seconds(response.header("Retry-After")),
                            body?.error,
                            body?.attemptsLeft,
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception from the call or from decoding becomes an error result, and its
                // status then decides retry or failure below like any other.
                e.asNetworkErr()
            }
        }

        // Status -1, 408, 429 and 500-599 lead to a retry. Everything else fails for good: a 401,
        // 403 or 404 all fail, including the 401 made up above when there is no token.
        when (r) {
            is ApiResult.Ok -> Result.success()
            is ApiResult.Err -> when (r.status) {
                -1, 408, 429 -> Result.retry()
                in 500..599 -> Result.retry()
                else -> Result.failure()
            }
        }
    }

    companion object {
        /** Registers [token] once the network is up; a newer token replaces one still waiting. */
        fun enqueue(context: Context, token: String) {
            val request = OneTimeWorkRequestBuilder<PushTokenWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf("pushToken" to token))
                .build()
            // REPLACE cancels a job already running under this name as well as one still waiting,
            // so an upload in progress can be cut short by a newer token.
            WorkManager.getInstance(context).enqueueUniqueWork("scg-push-token", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
