package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.BlockedListReply
import com.ralbedor.guard.n1.api.BlockedListResponse
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.asNetworkErr
import io.sentry.DiagnosticLogger
import io.sentry.JsonObjectSerializer
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import java.io.File
import java.time.Instant

// ViewModel de la Portería.
class PorteriaViewModel(
    val blocked: DiagnosticLogger,
    val api: JsonObjectSerializer,
    val dutySiteId: () -> String?,
) {

    // Caché de la lista de bloqueados del site; el mutex serializa los refrescos por etag.
    val blockedLock = Mutex()
    var blockedList: BlockedListSnapshot? = null

    val nowIso: () -> String = { Instant.now().toString() }

    /**
     * Recarga la lista de bloqueados del site vía `If-None-Match`: 200 → reemplaza la caché;
     * 304 → conserva el snapshot; otro error → conserva la caché leída; acceso revocado
     * (401/403) → purga la caché de disco. Si el site de turno cambió durante la carga,
     * el resultado se descarta.
     */
    suspend fun refreshBlocked() {
        // With no site on duty, nothing is fetched and the cache is left unchanged.
        val siteId = dutySiteId.invoke() ?: return
        val cached = blocked.cached(siteId)
        val etag = cached?.etag
        val client: GuardApiClient = api.jsonReflectionObjectSerializer.invoke()
        // A blank token is treated as a 401 without sending a request, so it also takes the purge
        // branch below.
        val reply: ApiResult<BlockedListReply> = if (client.accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val builder = Request.Builder()
            builder.url(client.root + "/v1/sites/" + siteId + "/blocked-list")
            client.applyAuth(builder)
            if (etag != null) builder.header("If-None-Match", etag)
            builder.get()
            val request = builder.build()
            try {
                client.client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    val code = response.code
                    if (code == 304) {
                        // A 304 carries no body, so the etag that was sent is kept.
                        ApiResult.Ok(BlockedListReply(null, etag))
                    } else if (response.isSuccessful) {
                        val list = client.json.decodeFromString(BlockedListResponse.serializer(), text)
                        ApiResult.Ok(BlockedListReply(list, response.header("ETag")))
                    } else {
                        // Only 401 triggers onUnauthorized, but both 401 and 403 purge the cache
                        // below.
                        if (code == 401) client.onUnauthorized.invoke()
                        // If the error body does not parse, the message is built from the raw text
                        // and status.
                        val body = runCatching { client.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                        ApiResult.Err(code, GuardApiClient.errorMessage(body, text, code))
                    }
                }
            } catch (e: Exception) {
                // A thrown exception becomes an error result, which keeps the cache unless its
                // status is 401 or 403.
                e.asNetworkErr()
            }
        }
        // Entradas con un tipo desconocido se descartan.
        val r: ApiResult<BlockedListFetch> = when (reply) {
            is ApiResult.Err -> reply
            is ApiResult.Ok -> {
                val list = reply.value.list
                ApiResult.Ok(
                    if (list != null) {
                        val entries = list.entries.mapNotNullTo(ArrayList()) { dto ->
                            BlockedKind.fromWire(dto.kind)?.let { kind ->
                                BlockedEntry(dto.id, kind, dto.value, dto.name, dto.reason, dto.expiresAt)
                            }
                        }
                        BlockedListFetch.Fresh(reply.value.etag, entries)
                    } else BlockedListFetch.NotModified
                )
            }
        }
        blockedLock.withLock {
            // The duty site is re-read under the lock after the network call, so a result fetched
            // for a site that is no longer on duty never replaces the cache or the disk snapshot.
            if (dutySiteId.invoke() != siteId) return
            when (r) {
                is ApiResult.Err -> if (r.status == 401 || r.status == 403) {
                    // acceso revocado → purga de la caché en disco.
                    (blocked.options as File).deleteRecursively()
                    blockedList = null
                } else {
                    // This restores the snapshot read before the request, not the current value of
                    // blockedList.
                    blockedList = cached // falla transitoria: se conserva lo que haya
                }
                is ApiResult.Ok -> when (val fetch = r.value) {
                    is BlockedListFetch.Fresh -> {
                        val snap = BlockedListSnapshot(fetch.etag, nowIso(), fetch.entries)
                        blocked.save(siteId, snap); blockedList = snap
                    }
                    // If nothing was cached, a 304 leaves blockedList null and saves nothing.
                    BlockedListFetch.NotModified -> {
                        // 304 → conserva el snapshot con la hora de esta carga y lo persiste.
                        val snap = cached?.let { BlockedListSnapshot(it.etag, nowIso(), it.entries) }
                        if (snap != null) blocked.save(siteId, snap)
                        blockedList = snap
                    }
                }
            }
        }
        publish(null)
    }
}
