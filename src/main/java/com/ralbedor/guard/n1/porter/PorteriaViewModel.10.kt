package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.VisitsResponse
import com.ralbedor.guard.n1.api.asNetworkErr
import io.sentry.JsonObjectSerializer
import io.sentry.JsonObjectWriter
import java.net.URLEncoder
import java.time.Instant
import okhttp3.Request

/**
 * Porter screen model: reads the active site's open and recent visits from the backend and
 * mirrors them into the gate store and the published snapshot.
 */
class PorteriaViewModel(
    val api: JsonObjectSerializer,
    /** The active site. Read inside each operation; fail closed on null. */
    private val siteId: () -> String?,
    /** The duty's site. */
    private val dutySiteId: () -> String?,
    private val nowEpochMs: () -> Long,
    private val nowIso: () -> String,
    private val gate: JsonObjectWriter,
) {

    /** Latest reconciled event log. */
    private var localEvents: List<GateEvent> = emptyList()
    private var openOffline = false
    private var todayOffline = false
    /** Latest server view, for re-reducing on reconcile without re-fetching. */
    private var serverOpen: List<PorterServerVisit> = emptyList()
    private var visitorParking: Int = 0
    private var confirmedBeforeRead: Set<String> = emptySet()
    /** Whether [serverOpen] holds an authorized read, and for which site. */
    private var openVisitsTrusted = false
    private var trustedSiteId: String? = null

    /** The last materialized snapshot, so refreshes republish the sections they don't fetch. */
    private lateinit var gateSnapshot: GateSnapshot
    /** Server time `serverOpen` reflects. */
    private var serverOpenAt: String? = null

    /** Reads the active site's open visits; refreshes the recents when a known open visit disappeared. */
    suspend fun refreshOpen() {
        // The site is read once, so the whole refresh, including the recents follow-up, works
        // against a single site id. A null site returns before publishing.
        val siteId = siteId() ?: return
        // Visits this site's local events already confirmed before this read.
        val confirmed = localEvents.asSequence()
            .filter { it.siteId == siteId }
            .mapNotNull { it.visitId }
            .toSet()

        val client: GuardApiClient = api.jsonReflectionObjectSerializer()
        val path = "/v1/sites/" + siteId + "/visits?open=true"
        val accessToken = client.accessToken
        val fetched: ApiResult<VisitsResponse> =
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
                        if (code !in 200..299) {
                            // An error body that fails to parse leaves body null. The message then
                            // falls back to the raw text and code.
                            val body = runCatching {
                                client.json.decodeFromString(ErrorBody.serializer(), text)
                            }.getOrNull()
                            val message = GuardApiClient.errorMessage(body, text, code)
                            // The unauthorized hook fires only when a token was actually sent.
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
                        } else {
                            ApiResult.Ok(client.json.decodeFromString(VisitsResponse.serializer(), text))
                        }
                    }
                } catch (e: Exception) {
                    // This also catches a 2xx body that fails to decode, since decoding runs
                    // inside the try. Any exception here becomes a network error.
                    asNetworkErr(e)
                }
            }

        val result: ApiResult<OpenVisitsRead> = when (fetched) {
            is ApiResult.Ok -> {
                val visits = fetched.value.visits.mapNotNull { it.toDomain() }
                ApiResult.Ok(OpenVisitsRead(fetched.value.visitorParkingSpaces, visits))
            }
            is ApiResult.Err -> fetched
        }

        var closedSinceLastRead = false
        when (result) {
            is ApiResult.Err -> {
                if (result.status == 401 || result.status == 403) {
                    // Revoked access: drop everything the store knows about visitors.
                    serverOpen = emptyList()
                    openVisitsTrusted = false
                    confirmedBeforeRead = emptySet()
                    gate.forgetVisitors()
                    gateSnapshot = gateSnapshot.copy(visitors = emptyList(), today = null, open = null)
                }
                // Set on every error, including 401/403 after the wipe above.
                openOffline = true
            }
            is ApiResult.Ok -> {
                // A closure is detected only against a trusted earlier read of this same site. The
                // first read after a site switch or a revoke never triggers it.
                if (openVisitsTrusted && trustedSiteId == siteId) {
                    val before = serverOpen.map { it.id }.toSet()
                    val now = result.value.visits.map { it.id }.toSet()
                    // Only disappearances count. For example, before {a, b} and now {b, c} gives
                    // {a}, so this is true. New visits alone leave it false.
                    closedSinceLastRead = (before - now).isNotEmpty()
                }
                val readAt = nowIso()
                val read = result.value
                serverOpen = read.visits
                visitorParking = read.visitorParkingSpaces
                serverOpenAt = readAt
                openVisitsTrusted = true
                confirmedBeforeRead = confirmed
                trustedSiteId = siteId
                openOffline = false
                // serverOpen and the trust flags follow the active site. The store and snapshot
                // are written only when it is also the duty site.
                if (dutySiteId() == siteId) {
                    val visits = OpenVisits(readAt, read.visits)
                    gate.write(siteId) { it.copy(open = visits) }
                    gateSnapshot = gateSnapshot.copy(open = visits)
                }
            }
        }
        // Publishes on both branches, so the offline flag and any wipe become visible.
        publish(null)
        // The duty site is read again after the fetch, so recents are refreshed only if the duty
        // still points at the site just read.
        if (!closedSinceLastRead || dutySiteId() != siteId) return
        refreshRecent()
    }

    /** Reads the duty site's visit activity within the recent window. */
    suspend fun refreshRecent() {
        val siteId = dutySiteId() ?: return
        // The day is taken before the read, so the result carries the day the read started.
        val day = today()
        // RECENT_WINDOW is subtracted from the current time. The instant's ISO form contains ':',
        // so it is URL-encoded below.
        val from = Instant.ofEpochMilli(nowEpochMs()).minus(RECENT_WINDOW)

        val client: GuardApiClient = api.jsonReflectionObjectSerializer()
        val path = "/v1/sites/" + siteId + "/visits?activity=true&from=" +
            URLEncoder.encode(from.toString(), Charsets.UTF_8.name())
        val accessToken = client.accessToken
        val fetched: ApiResult<VisitsResponse> =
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
                        if (code !in 200..299) {
                            val body = runCatching {
                                client.json.decodeFromString(ErrorBody.serializer(), text)
                            }.getOrNull()
                            val message = GuardApiClient.errorMessage(body, text, code)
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
                        } else {
                            ApiResult.Ok(client.json.decodeFromString(VisitsResponse.serializer(), text))
                        }
                    }
                } catch (e: Exception) {
                    asNetworkErr(e)
                }
            }

        val result: ApiResult<List<PorterServerVisit>> = when (fetched) {
            is ApiResult.Ok -> ApiResult.Ok(fetched.value.visits.mapNotNull { it.toDomain() })
            is ApiResult.Err -> fetched
        }

        when (result) {
            is ApiResult.Ok -> {
                // The duty moved to another site while reading: discard.
                if (dutySiteId() != siteId) return
                val fetchedAt = nowIso()
                val recent = VisitDay(day, fetchedAt, result.value)
                gate.write(siteId) { it.copy(today = recent) }
                gateSnapshot = gateSnapshot.copy(today = recent)
                todayOffline = false
            }
            is ApiResult.Err -> {
                // Here only the store and snapshot are cleared. serverOpen and openVisitsTrusted
                // keep their last values.
                if (result.status == 401 || result.status == 403) {
                    gate.forgetVisitors()
                    gateSnapshot = gateSnapshot.copy(visitors = emptyList(), today = null, open = null)
                }
                // Set on every error, including 401/403 after the wipe above.
                todayOffline = true
            }
        }
        publish(null)
    }
}
