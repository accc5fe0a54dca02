/*
 * Moves one queued media row to the Guard server through four steps. register announces the file's
 * type, size, hash and capture time, upload sends the local bytes to the returned URL, complete
 * asks the server whether the media is stored, and attach links server media ids to a given path.
 * Audio and PDF rows register under their incident's thread when threadOf can trace one, and all
 * other rows use the plain media endpoint. Every JSON step shares postJson, which uses the
 * client's token, headers and HTTP client, and failed results are turned into exceptions through
 * MediaWire.
 */
package com.ralbedor.guard.n1.outbox

import android.content.Context
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.MediaAttachRequest
import com.ralbedor.guard.n1.api.MediaAttachResponse
import com.ralbedor.guard.n1.api.MediaCompleteResponse
import com.ralbedor.guard.n1.api.MediaRegisterRequest
import com.ralbedor.guard.n1.api.MediaRegisterResponse
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.threads.ThreadRef
import kotlinx.serialization.KSerializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.time.Instant

/**
 * Media transport over the Guard `/v1/` API through [GuardApiClient]:
 * register, upload, complete and attach.
 */
internal class GuardMediaTransport(
    private val api: GuardApiClient,
    private val context: Context,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
) {

    // Returns a Registration or throws. A "stored" status needs no upload, "rejected" or "deleted"
    // throws MediaRejectedException, and any other status must carry an upload URL.
    suspend fun register(row: MediaOutboxEntity): Registration {
        // Instant.toString gives an ISO-8601 UTC string, for example epoch 0 becomes
        // 1970-01-01T00:00:00Z.
        val capturedAt = Instant.ofEpochMilli(row.capturedAtEpochMs).toString()
        val req = MediaRegisterRequest(
            siteId = row.siteId,
            clientMediaId = row.clientMediaId,
            contentType = row.mimeType,
            sizeBytes = row.sizeBytes,
            sha256 = row.sha256,
            capturedAt = capturedAt,
        )
        // Only audio and PDF rows look for a thread, so images never touch the database here.
        val thread = when {
            row.mimeType.startsWith("audio/") || row.mimeType == "application/pdf" ->
                threadOf(row)
            else -> null
        }
        // Both branches send the same body and differ only in path.
        val result = if (thread != null) {
            postJson(
                path = "/v1/threads/" + GuardApiClient.threadPath(thread.path) + "/media",
                body = api.json.encodeToString(MediaRegisterRequest.serializer(), req),
                okCodes = setOf(200, 201),
                resBody = MediaRegisterResponse.serializer(),
            )
        } else {
            postJson(
                path = "/v1/media",
                body = api.json.encodeToString(MediaRegisterRequest.serializer(), req),
                okCodes = setOf(200, 201),
                resBody = MediaRegisterResponse.serializer(),
            )
        }
        // Read after the response arrives, so the URL's expiry counts from the server's reply.
        val nowMs = nowEpochMs()
        return when (result) {
            is ApiResult.Ok -> when (result.value.status) {
                "stored" -> Registration(
                    mediaId = result.value.mediaId,
                    uploadUrl = null,
                    uploadUrlExpiresAtEpochMs = Long.MAX_VALUE,
                    alreadyStored = true,
                )
                "rejected", "deleted" -> throw MediaRejectedException("server rejected this photo")
                else -> {
                    val uploadUrl = result.value.uploadUrl
                        ?: error("server sent no upload URL")
                    // Falls back to 900 seconds. For example, nowMs 1,000,000 and 600 seconds give
                    // an expiry of 1,600,000 ms.
                    val expiresInSeconds = result.value.uploadExpiresIn ?: 900L
                    Registration(
                        mediaId = result.value.mediaId,
                        uploadUrl = uploadUrl,
                        uploadUrlExpiresAtEpochMs = nowMs + expiresInSeconds * 1000L,
                        alreadyStored = false,
                    )
                }
            }
            is ApiResult.Err -> throw MediaWire.failure(result, "register")
        }
    }

    fun upload(uploadUrl: String, file: File, mimeType: String) {
        val suffix = when {
            mimeType.startsWith("audio/") -> ".m4a"
            mimeType == "application/pdf" -> ".pdf"
            else -> ".jpg"
        }
        // The suffix follows the same audio, PDF or JPEG split as the MIME type.
        val temp = File.createTempFile("scg-upload-", suffix, context.cacheDir)
        try {
            val photoStore = PhotoStore(context)
            // The CapturedPhoto carries only the path; its other fields are empty or zero. The
            // whole file is read into memory before writing.
            temp.writeBytes(photoStore.read(CapturedPhoto(file.absolutePath, "", 0, 0)))
            // The finally block deletes the temp copy whether reading or uploading succeeds or
            // throws.
            MediaWire.uploaded(api.uploadMedia(uploadUrl, temp, mimeType))
        } finally { temp.delete() }
    }

    // Returns true only for a 200 with status "stored". It returns false for any other 200 status
    // and for a 422 naming media_upload_missing, and throws for every other error.
    fun complete(serverMediaId: String): Boolean {
        val result = postJson(
            path = "/v1/media/$serverMediaId/complete",
            body = "{}",
            okCodes = setOf(200),
            resBody = MediaCompleteResponse.serializer(),
        )
        return when (result) {
            is ApiResult.Ok -> result.value.status == "stored"
            is ApiResult.Err -> if (result.status == 422 && result.message.contains("media_upload_missing")) {
                false
            } else {
                throw MediaWire.failure(result, "complete")
            }
        }
    }

    // Returns the media ids from the server's response in that order, which need not match
    // mediaIds.
    fun attach(path: String, mediaIds: List<String>): List<String> {
        val result = postJson(
            path = path,
            body = api.json.encodeToString(MediaAttachRequest.serializer(), MediaAttachRequest(mediaIds = mediaIds)),
            okCodes = setOf(200),
            resBody = MediaAttachResponse.serializer(),
        )
        return when (result) {
            is ApiResult.Ok -> result.value.media.map { it.mediaId }
            is ApiResult.Err -> throw MediaWire.failure(result, "attach")
        }
    }

    /**
     * Resolves the thread of the row's incident from the local thread messages. Returns `null`
     * when no incident or thread row is traceable; register then falls back to plain
     * `POST /v1/media`.
     */
    suspend fun threadOf(row: MediaOutboxEntity): ThreadRef? {
        // Rows without an incident id cannot be traced to a thread.
        val incidentClientEventId = row.incidentClientEventId ?: return null
        val db = GuardDatabase.get(context)
        // The message is looked up by account and incident client event id.
        val message = db.threadDao().message(row.accountId, incidentClientEventId) ?: return null
        return when {
            // "guard:me" maps to the central thread. "unit:" keys map to a unit thread, but a
            // blank remainder such as "unit:" alone gives null.
            message.threadKey == "guard:me" -> ThreadRef.Central
            message.threadKey.startsWith("unit:") -> message.threadKey.removePrefix("unit:")
                .takeIf { it.isNotBlank() }
                ?.let { ThreadRef.Unit(it) }
            else -> null
        }
    }

    /**
     * Authenticated JSON `POST` of [body] to [path]. Fails closed without an access token;
     * any status outside [okCodes] becomes an [ApiResult.Err], and exceptions become a
     * network error.
     */
    private fun <T> postJson(
        path: String,
        body: String,
        okCodes: Set<Int>,
        resBody: KSerializer<T>,
    ): ApiResult<T> {
        val accessToken = api.accessToken
        // A blank token returns 401 without sending any request.
        if (accessToken.isBlank()) {
            return ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        }
        val builder = Request.Builder().url(api.root + path)
        api.applyAuth(builder)
        builder.header("Content-Type", "application/json")
        val request = builder.post(body.toRequestBody(api.media)).build()
        return try {
            api.client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                val code = response.code
                if (code in okCodes) {
                    // A body that fails to decode throws inside the try, so a 2xx with bad JSON
                    // becomes a network error.
                    ApiResult.Ok(api.json.decodeFromString(resBody, text))
                } else {
                    // A non-JSON error body leaves error null, and the message then comes from the
                    // raw text and code.
                    val error = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                    val message = GuardApiClient.errorMessage(error, text, code)
                    // A 401 from the server lets the client react through onUnauthorized before
                    // the error is returned.
                    if (code == 401 && accessToken.isNotBlank()) {
                        api.onUnauthorized()
                    }
                    // Both 401 and 403 get the same fail-closed prefix; other codes keep the plain
                    // message.
                    val fullMessage = if (code == 401 || code == 403) {
                        "unauthorized/forbidden (fail closed): $message"
                    } else {
                        message
                    }
                    // Retry-After, the server's error code and attemptsLeft are passed on so
                    // callers can decide whether to retry.
                    ApiResult.Err(
                        response.code,
                        fullMessage,
                        RetryAfter.seconds(response.header("Retry-After")),
                        error?.error,
                        error?.attemptsLeft,
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception, including IO and decoding failures, becomes a network error result
            // instead of propagating.
            e.asNetworkErr()
        }
    }
}
