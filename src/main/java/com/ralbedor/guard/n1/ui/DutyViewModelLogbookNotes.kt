/*
 * Requests one logbook entry's notes with an authenticated GET on the IO dispatcher, using the
 * client from logbookDesk.api, and reduces the response to just its notes list. A missing token or
 * a non-2xx reply becomes an Err, and a thrown exception becomes a network Err. On success, the
 * notes are stored under the row's key in logbookDesk.serverNotes, and publish() is called so that
 * observers see the merged map.
 */
package com.ralbedor.guard.n1.ui

import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.LogbookNotesResponse
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.logbook.LogbookRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Fetch one logbook entry's server notes on demand and merge exactly that
 * entry's notes into the logbook cache, leaving every other row's
 * already-fetched notes untouched. Best-effort: rows without a server entry
 * are skipped and any failure leaves whatever was already cached alone.
 */
internal fun DutyViewModel.loadLogbookNotes(row: LogbookRow) {
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            // Rows without a serverEntryId return before any client or token is read, so no
            // request is made.
            val serverEntryId = row.serverEntryId ?: return@withContext
            val client = logbookDesk.api()
            // A serverEntryId of 42 gives the path "/v1/logbook/42/notes".
            val path = "/v1/logbook/" + serverEntryId + "/notes"
            val accessToken = client.accessToken
            val fetched: ApiResult<LogbookNotesResponse> =
                if (path != "/health" && accessToken.isBlank()) {
                    ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
                } else {
                    val request = Request.Builder()
                        .url(client.root + path)
                        .header("Authorization", "Bearer $accessToken")
                        .build()
                    try {
                        client.client.newCall(request).execute().use { response ->
                            val text = response.body?.string() ?: ""
                            val code = response.code
                            // For a non-2xx reply, the error body is decoded when possible. A 401
                            // received while a token was sent calls client.onUnauthorized before
                            // the Err is built.
                            if (code !in 200..299) {
                                // A body that is not an ErrorBody still yields a message from the raw text.
                                val body = runCatching {
                                    client.json.decodeFromString(ErrorBody.serializer(), text)
                                }.getOrNull()
                                val message = GuardApiClient.errorMessage(body, text, code)
                                if (code == 401 && accessToken.isNotBlank()) {
                                    client.onUnauthorized()
                                }
                                val shown = if (code == 401 || code == 403) {
                                    "unauthorized/forbidden (fail closed): $message"
                                } else {
                                    message
                                }
                                // The Err carries the status, the shown message and the
                                // Retry-After value as parsed by RetryAfter.seconds. It also
                                // carries the body's error and attemptsLeft when the body decoded,
                                // and null otherwise.
                                ApiResult.Err(
                                    response.code,
                                    shown,
                                    RetryAfter.seconds(response.header("Retry-After")),
                                    body?.error,
                                    body?.attemptsLeft,
                                )
                            } else {
                                ApiResult.Ok(client.json.decodeFromString(LogbookNotesResponse.serializer(), text))
                            }
                        }
                    } catch (e: Exception) {
                        asNetworkErr(e)
                    }
                }
            // Narrows the Ok value to its notes list so the branch below handles only that list.
            // An Err passes through unchanged.
            val notes = when (fetched) {
                is ApiResult.Ok -> ApiResult.Ok(fetched.value.notes)
                is ApiResult.Err -> fetched
            }
            when (notes) {
                is ApiResult.Ok -> {
                    // Map addition builds a new map with this row's key added or replaced, so
                    // other rows' notes are kept. The field is reassigned rather than mutated in
                    // place.
                    synchronized(logbookDesk) {
                        logbookDesk.serverNotes = logbookDesk.serverNotes + (row.key to notes.value)
                    }
                    // This call runs on the IO dispatcher, because it sits inside withContext.
                    logbookDesk.publish()
                }
                is ApiResult.Err -> Unit
            }
        }
    }
}
