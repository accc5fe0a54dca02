package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.AccessPointsResponse
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.SiteVisitInvitationsResponse
import com.ralbedor.guard.n1.api.asNetworkErr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import okhttp3.Request

/**
 * Portería ("Control de accesos") — the gate-side state: the site's access points and today's
 * visit invitations, cached per site by the gate.
 */
class PorteriaViewModel(
    private val api: () -> GuardApiClient,
    private val siteId: () -> String?,
    // The signed-in guard's own duty-site id — freshly-fetched visit invitations are written only
    // when that duty site is the one being refreshed.
    private val dutySiteId: () -> String?,
    private val gate: GateController,
) {
    private val _state = MutableStateFlow(PorteriaUiState())

    /** The gate snapshot last read for the site. */
    lateinit var gateSnapshot: GateSnapshot
        private set

    /** Pulls the site's active access points and today's active visit invitations from the API
     *  into the gate cache, then publishes the refreshed state. */
    suspend fun refreshGate() {
        // Without a site id nothing is fetched, no snapshot is read and no state is published, so
        // `gateSnapshot` may still be uninitialised.
        val sid = siteId() ?: return
        when (val apRes = fetch(api(), "/v1/sites/$sid/access-points", AccessPointsResponse.serializer())) {
            is ApiResult.Ok -> {
                val accessPoints =
                    apRes.value.accessPoints.filter { it.active }.map { AccessPoint(it.id, it.name, it.note) }
                // An empty list of active access points keeps the previously cached ones, so a
                // blank reply never wipes the gate's points. A failed fetch also leaves them
                // unchanged and still goes on to the invitations.
                gate.write(sid) { snapshot ->
                    snapshot.copy(accessPoints = accessPoints.ifEmpty { snapshot.accessPoints })
                }
            }
            is ApiResult.Err -> { }
        }
        var visitFetchFailed = false
        when (
            val viRes = fetch(
                api(),
                "/v1/sites/$sid/visit-invitations?when=today",
                SiteVisitInvitationsResponse.serializer(),
            )
        ) {
            is ApiResult.Ok -> {
                // Only "active" invitations are kept. Invitations whose source is "desk" are
                // marked prebooked.
                val visits = viRes.value.invitations
                    .filter { it.status == "active" }
                    .map { dto ->
                        AuthorizedVisit(
                            id = dto.id,
                            unitId = dto.unitId,
                            unitLabel = dto.unitLabel,
                            visitorName = dto.visitorName,
                            docType = dto.docType?.let { DocType.fromWire(it) },
                            docNumber = dto.docNumber,
                            plate = dto.plate,
                            validFrom = dto.validFrom,
                            validUntil = dto.validUntil,
                            prebooked = dto.source == "desk",
                        )
                    }
                // Re-read the duty site now, after the fetch: only write the invitations while the
                // refreshed site is still the duty site.
                if (dutySiteId() == sid) {
                    gate.write(sid) { snapshot -> snapshot.copy(authorized = visits) }
                }
            }
            is ApiResult.Err -> {
                visitFetchFailed = true
                // Only forget visitor codes on an auth failure (401/403) — fail closed. Any other
                // error keeps the cached visitors.
                if (viRes.status == 401 || viRes.status == 403) gate.forgetVisitors()
            }
        }
        // The snapshot is read back from the cache after both writes, so after a failed fetch it
        // still holds the earlier cached data.
        gateSnapshot = gate.cached(sid)
        // Show the error only when the fetch failed and no cached visitors remain.
        val hasCachedDirectory = gateSnapshot.authorized.isNotEmpty()
        // Only `porteriaError` changes here, and a successful fetch clears an earlier error.
        _state.update {
            it.copy(
                porteriaError = if (visitFetchFailed && !hasCachedDirectory) {
                    "No se pudo cargar la lista de invitaciones de hoy. Registra la entrada a mano."
                } else {
                    null
                },
            )
        }
        publish(null)
    }

    /** GETs [path] from the guard API; fails closed without an access token and always closes the response. */
    private fun <T> fetch(client: GuardApiClient, path: String, serializer: KSerializer<T>): ApiResult<T> {
        val accessToken = client.accessToken
        // Every path except `/health` needs a token. Without one, no request is sent and a
        // synthetic 401 is returned.
        if (path != "/health" && accessToken.isBlank()) {
            return ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        }
        val builder = Request.Builder()
        builder.url(client.root + path)
        val request = builder.header("Authorization", "Bearer $accessToken").build()
        return try {
            client.client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                val code = response.code
                if (code in 200..299) {
                    ApiResult.Ok(client.json.decodeFromString(serializer, text))
                } else {
                    val body = runCatching { client.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                    val message = GuardApiClient.errorMessage(body, text, code)
                    // The unauthorized callback only fires when a token was actually sent.
                    if (code == 401 && accessToken.isNotBlank()) {
                        client.onUnauthorized()
                    }
                    ApiResult.Err(
                        response.code,
                        if (code == 401 || code == 403) "unauthorized/forbidden (fail closed): $message" else message,
                        RetryAfter.seconds(response.header("Retry-After")),
                        body?.error,
                        body?.attemptsLeft,
                    )
                }
            }
        } catch (e: Exception) {
            // A 2xx body that fails to decode is caught here too and reported as a network error.
            e.asNetworkErr()
        }
    }

}
