package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.VisitorCheckinsResponse
import com.ralbedor.guard.n1.api.asNetworkErr
import io.sentry.JsonObjectSerializer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request

/**
 * ViewModel JVM puro de la Portería: mantiene el estado de la pantalla y la lista de
 * visitantes que esperan en la puerta del sitio de turno.
 */
class PorteriaViewModel(
    val api: JsonObjectSerializer,
    /** El `siteId` de la sesión viva; `null` si no hay sitio de turno. */
    val dutySiteId: () -> String?,
) {
    val _state = MutableStateFlow(PorteriaUiState())
    /** Estado de la pantalla. */
    val state: StateFlow<PorteriaUiState> = _state.asStateFlow()

    val doorEventIds = LinkedHashMap<String, String>()

    /**
     * Relee con GET `…/checkins?status=pending` quién espera en la puerta del sitio de turno.
     * El resultado solo se publica si el sitio de turno no cambió mientras tanto.
     */
    fun refreshDoor() {
        val siteId = dutySiteId()
        if (siteId == null) {
            // Sin sitio de turno: la puerta queda vacía.
            doorEventIds.clear()
            _state.update {
                it.copy(
                    doorCheckins = emptyList(),
                    doorError = null,
                    selectedDoorCheckin = null,
                    doorNotice = null,
                )
            }
            return
        }

        val apiClient: GuardApiClient = api.jsonReflectionObjectSerializer()
        val path = "/v1/sites/$siteId/checkins?status=pending"
        val accessToken = apiClient.accessToken
        val result: ApiResult<VisitorCheckinsResponse> =
            if (path != "/health" && accessToken.isBlank()) {
                // Sin token no se sale a la red.
                ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
            } else {
                val request = Request.Builder()
                    .url(apiClient.root + path)
                    .header("Authorization", "Bearer $accessToken")
                    .build()
                try {
                    apiClient.client.newCall(request).execute().use { response ->
                        val text = response.body?.string() ?: ""
                        val code = response.code
                        if (code !in 200..299) {
                            // The error body is decoded best-effort. If it is not JSON, body is
                            // null and errorMessage falls back to the raw text.
                            val body = runCatching {
                                apiClient.json.decodeFromString(ErrorBody.serializer(), text)
                            }.getOrNull()
                            val message = GuardApiClient.errorMessage(body, text, code)
                            // The unauthorized hook runs only when a token was actually sent. A
                            // blank token never reaches here because it short-circuits before the
                            // request.
                            if (code == 401 && accessToken.isNotBlank()) {
                                apiClient.onUnauthorized()
                            }
                            val errorMessage = if (code == 401 || code == 403) {
                                "unauthorized/forbidden (fail closed): $message"
                            } else {
                                message
                            }
                            ApiResult.Err(
                                response.code,
                                errorMessage,
                                RetryAfter.seconds(response.header("Retry-After")),
                                body?.error,
                                body?.attemptsLeft,
                            )
                        } else {
                            ApiResult.Ok(
                                apiClient.json.decodeFromString(VisitorCheckinsResponse.serializer(), text)
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including a 2xx body that fails to decode, becomes an Err
                    // rather than propagating.
                    asNetworkErr(e)
                }
            }

        // Solo las visitas pendientes de este sitio pasan a la puerta.
        val door: ApiResult<List<DoorCheckin>> = when (result) {
            is ApiResult.Ok -> ApiResult.Ok(
                result.value.checkins
                    .filter { it.siteId == siteId }
                    .mapNotNull { dto ->
                        if (dto.status != "pending") {
                            // The server is asked for pending visits, but anything with another
                            // status or another site is still dropped here.
                            null
                        } else {
                            // Missing names and labels become empty strings. A blank document
                            // number becomes null.
                            DoorCheckin(
                                dto.id,
                                dto.visitorName?.trim() ?: "",
                                dto.unitLabelText?.trim() ?: "",
                                dto.docType?.let { DocType.fromWire(it) },
                                dto.docNumber?.trim()?.takeIf { it.isNotEmpty() },
                                dto.createdAt,
                            )
                        }
                    }
            )
            is ApiResult.Err -> result
        }

        // The site is read again after the blocking call. If the duty site changed meanwhile, this
        // result is dropped so one site's visitors never show under another.
        if (dutySiteId() == siteId) {
            _state.update { current ->
                when (door) {
                    is ApiResult.Ok -> current.copy(
                        doorCheckins = door.value.sortedBy { it.createdAt },
                        doorError = null,
                    )
                    is ApiResult.Err -> if (door.status != 401 && door.status != 403) {
                        current.copy(
                            doorError = "No se pudo revisar quién espera en la puerta. Se vuelve a intentar sola.",
                        )
                    } else {
                        current.copy(
                            doorCheckins = emptyList(),
                            doorError = null,
                        )
                    }
                }
            }
        }
    }
}
