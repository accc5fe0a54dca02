/*
 * Reads a photographed ID card by sending the JPEG, Base64-encoded, to the recognition endpoint
 * with a token from onlineIdReader, then turns the reply into an IdScanFill for the callback. The
 * request and the parsing run on the IO dispatcher, and done gets the fill once that block
 * returns. Every outcome, including a missing token, an HTTP error or an exception, becomes a fill
 * with a Spanish message instead of propagating.
 */
package com.ralbedor.guard.n1.ui

import android.util.Base64
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.IdCardRecognitionDto
import com.ralbedor.guard.n1.api.RecognitionRequest
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.porter.IdScanFill
import com.ralbedor.guard.n1.porter.Rut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads the photographed cédula online. Hands [done] a fill built from the read (its RUT normalised),
 * or a Spanish help message the door-details screen surfaces.
 */
internal suspend fun DutyViewModel.readIdCardOnline(jpeg: ByteArray, done: (IdScanFill) -> Unit) {
    // Dispatchers.IO is needed because execute() below blocks the thread until the response
    // arrives.
    val fill = withContext(Dispatchers.IO) {
        val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        // Without a reader token the block returns right away, before any request is built, with
        // the generic type-it-yourself message.
        val access = onlineIdReader.accessToken()
            ?: return@withContext IdScanFill(
                null, null, "No se pudo leer en línea. Escribe el RUT y el nombre.", clearDocNumber = false,
            )
        val apiClient = api
        val json = apiClient.json
        val requestJson = json.encodeToString(RecognitionRequest.serializer(), RecognitionRequest(access, b64))
        val token = apiClient.accessToken
        // A blank API token produces a local 401 without touching the network; the Err branch
        // below maps that 401 to the generic message.
        val r: ApiResult<IdCardRecognitionDto> = if (token.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val builder = Request.Builder()
            builder.url(apiClient.root + "/v1/recognition/id-card")
            apiClient.applyAuth(builder)
            builder.header("Content-Type", "application/json")
            val request = builder.post(requestJson.toRequestBody(apiClient.media)).build()
            try {
                // use closes the response on every path; a null body is read as empty text.
                apiClient.client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    val code = response.code
                    if (code == 200) {
                        // If a 200 body fails to decode, the exception is caught below and turned
                        // into an error result like any network failure.
                        ApiResult.Ok(json.decodeFromString(IdCardRecognitionDto.serializer(), text))
                    } else {
                        // An unparsable error body gives null, so errorMessage works from the raw
                        // text and status alone.
                        val error = runCatching { json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                        val message = GuardApiClient.errorMessage(error, text, code)
                        // A 401 from the server also notifies the client through onUnauthorized,
                        // so it can handle the rejected token.
                        if (code == 401 && !token.isBlank()) {
                            apiClient.onUnauthorized()
                        }
                        val shownMessage = if (code == 401 || code == 403) {
                            "unauthorized/forbidden (fail closed): $message"
                        } else {
                            message
                        }
                        // Retry-After, the error code and attemptsLeft are carried along, but the
                        // mapping below reads only the status.
                        ApiResult.Err(
                            response.code,
                            shownMessage,
                            RetryAfter.seconds(response.header("Retry-After")),
                            error?.error,
                            error?.attemptsLeft,
                        )
                    }
                }
            } catch (e: Exception) {
                e.asNetworkErr()
            }
        }
        when (r) {
            is ApiResult.Ok -> {
                val idr = r.value
                // A RUT that Rut::parse turns into null counts as unread, the same as a missing
                // one.
                val rut = idr.rut?.let(Rut::parse)
                val name = idr.name?.trim()?.takeIf { it.isNotEmpty() }
                when {
                    // found=false wins even when fields came back; a blank name trims to empty and
                    // becomes null, so a blank name with an unparsable RUT also lands here.
                    !idr.found || (rut == null && name == null) -> IdScanFill(
                        null, null, "No se pudo leer la cédula en línea. Escribe el RUT y el nombre.",
                        clearDocNumber = false,
                    )
                    rut != null && name != null -> IdScanFill(
                        rut,
                        name,
                        "Se leyeron el RUT y el nombre en línea. Revisa que sean correctos antes de registrar.",
                        clearDocNumber = false,
                    )
                    // Only the name-without-RUT case below sets clearDocNumber to true.
                    rut != null -> IdScanFill(
                        rut, null, "Se leyó el RUT en línea, no el nombre. Escríbelo.",
                        clearDocNumber = false,
                    )
                    else -> IdScanFill(
                        null, name, "Se leyó el nombre, no el RUT. Escríbelo.", clearDocNumber = true,
                    )
                }
            }
            is ApiResult.Err -> IdScanFill(
                null,
                null,
                when (r.status) {
                    // Only 503 and 429 get their own text; 401, 403 and network failures share the
                    // generic message.
                    503 -> "La lectura en línea no está disponible. Escribe el RUT y el nombre."
                    429 -> "Demasiadas lecturas seguidas. Espera un minuto o escribe los datos."
                    else -> "No se pudo leer en línea. Escribe el RUT y el nombre."
                },
                clearDocNumber = false,
            )
        }
    }
    // done runs on the caller's context once the IO block has returned.
    done(fill)
}
