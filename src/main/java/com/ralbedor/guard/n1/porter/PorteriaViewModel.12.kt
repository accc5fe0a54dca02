package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.PorterEntryDto
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import io.sentry.CombinedScopeView
import io.sentry.JsonObjectSerializer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PorteriaViewModel(
    private val store: CombinedScopeView,
    private val api: JsonObjectSerializer,
    private val accountId: () -> String,
    private val siteId: () -> String?,
    private val photos: ConnectionPool? = null,
) {
    private val _state = MutableStateFlow(PorteriaUiState())

    // Visitas abiertas que el servidor informa; al anular una entrada se quita de aquí.
    private var serverOpen = emptyList<PorterServerVisit>()

    // Visita cuya entrada se está anulando en el servidor; [undoEntry] la limpia al terminar.
    @Volatile var undoingVisit: String? = null
        private set

    /**
     * Revierte una entrada registrada por esta bandeja: si el evento aún no se
     * envió, se borra localmente (con su foto); si ya está confirmado, se anula
     * en el servidor y el resultado se refleja en [EntryUndo].
     */
    suspend fun undo(offered: EntryUndo.Offered) {
        val accountId = this.accountId()
        // With no site selected the call returns without touching state, so no Sending or Refused
        // is shown.
        val siteId = this.siteId() ?: return
        val row = store.listFor(accountId, siteId)
            .firstOrNull { it.visitLocalId == offered.visitLocalId && it.isCheckIn }
        // No enviada aún: se borra el evento pendiente y su foto. Una ya
        // enviada cae a la anulación en el servidor, abajo.
        if (row == null || store.deleteUnsent(row.clientEventId, accountId)) {
            // A photo is discarded only when an unsent row was actually deleted; with no photo
            // pool nothing is discarded.
            row?.let { photos?.discard(it.clientEventId, accountId) }
            settleUndo(offered, null)
            hydrate()
            dropSavedWord(offered.visitLocalId)
            return
        }
        undoingVisit = offered.visitLocalId
        // The list is re-read after the failed delete to pick up the row's current sync state; the
        // server id counts only once the row is CONFIRMED.
        val confirmed = store.listFor(accountId, siteId).firstOrNull {
            it.clientEventId == row!!.clientEventId && it.syncState == "CONFIRMED"
        }
        val serverVisitId = confirmed?.serverVisitId
        if (serverVisitId == null) {
            // Sin evento confirmado con id de servidor no hay visita que
            // revertir: negativa operable.
            _state.update { it.copy(entryUndo = EntryUndo.Refused("Sin respuesta", offered)) }
            return
        }
        _state.update { it.copy(entryUndo = EntryUndo.Sending(offered)) }
        val client: GuardApiClient = api.jsonReflectionObjectSerializer()
        val path = "/v1/visits/$serverVisitId/undo"
        val okCodes = setOf(200)
        val accessToken = client.accessToken
        // A blank token yields a local 401 and no request is sent.
        val sent = if (accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val builder = Request.Builder().url(client.root + path)
            client.applyAuth(builder)
            builder.header("Content-Type", "application/json")
            val request = builder.post("{}".toRequestBody(client.media)).build()
            try {
                client.client.newCall(request).execute().use { response ->
                    val code = response.code
                    // A missing body becomes an empty string; if a 200 body does not decode, the
                    // exception lands in the catch below.
                    val text = response.body?.string() ?: ""
                    if (code in okCodes) {
                        ApiResult.Ok(client.json.decodeFromString(PorterEntryDto.serializer(), text))
                    } else {
                        // An unreadable error body leaves body null, so the message is built from
                        // the raw text and code.
                        val body = runCatching {
                            client.json.decodeFromString(ErrorBody.serializer(), text)
                        }.getOrNull()
                        val detail = GuardApiClient.errorMessage(body, text, code)
                        if (code == 401 && !accessToken.isBlank()) {
                            client.onUnauthorized()
                        }
                        val message = if (code == 401 || code == 403) {
                            "unauthorized/forbidden (fail closed): $detail"
                        } else {
                            detail
                        }
                        ApiResult.Err(
                            response.code,
                            message,
                            RetryAfter.seconds(response.header("Retry-After")),
                            body?.error,
                            body?.attemptsLeft,
                        )
                    }
                }
            } catch (e: Exception) {
                asNetworkErr(e)
            }
        }
        // The decoded entry is dropped and "already_voided" is passed in, so a repeat undo ends
        // like one that was applied.
        val result = doneWhen(
            when (sent) {
                is ApiResult.Ok -> ApiResult.Ok(Unit)
                is ApiResult.Err -> sent
            },
            "already_voided",
        )
        when (result) {
            is ApiResult.Ok -> {
                // Aplicada o ya anulada: se borra la fila local y la visita
                // deja de figurar entre las abiertas.
                store.delete(row!!.clientEventId, accountId)
                // The visit is removed locally first so it disappears before refreshOpen answers.
                serverOpen = serverOpen.filterNot { it.id == serverVisitId }
                settleUndo(offered, EntryUndo.Undone)
                hydrate()
                dropSavedWord(offered.visitLocalId)
                refreshOpen()
            }
            is ApiResult.Err -> {
                // The local row is kept on failure, so the undo can be offered again.
                _state.update { it.copy(entryUndo = undoRefusal(result, offered)) }
            }
        }
    }

    suspend fun undoEntry() {
        // The finally clears the flag even when the call throws or is cancelled.
        try {
            undoOffered()
        } finally {
            undoingVisit = null
        }
    }
}
