package com.ralbedor.guard.n1.api

import com.ralbedor.guard.n1.calls.CallMode
import com.ralbedor.guard.n1.duty.AssignedShift
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.patrol.ChecklistItemStub
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.ConfirmMode
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.porter.DestinationArea
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.ExpectedStay
import com.ralbedor.guard.n1.parcel.ParcelHistoryPage
import com.ralbedor.guard.n1.parcel.toDomain
import com.ralbedor.guard.n1.porter.HistoryPick
import com.ralbedor.guard.n1.porter.HistoryWindow
import com.ralbedor.guard.n1.porter.KnownVisitor
import com.ralbedor.guard.n1.porter.KnownVisitors
import com.ralbedor.guard.n1.porter.VisitHistoryPage
import com.ralbedor.guard.n1.porter.VisitKind
import com.ralbedor.guard.n1.security.AppCheckTokens
import com.ralbedor.guard.n1.time.TimeClaim
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.time.Instant
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * OkHttp client for the guard API. Calls fail closed without a bearer and return typed
 * [ApiResult]s; transport failures become network errors.
 */
class GuardApiClient(
    baseUrl: String,
    val accessToken: String = "",
    /**
     * Invoked when the backend rejects the bearer with a 401. Defaults to a no-op.
     */
    val onUnauthorized: () -> Unit = {},
    /**
     * The process-wide [shared] client by default, so the 429 window one call learns holds every
     * client built for a later call.
     */
    val client: OkHttpClient = shared,
) {
    // Paths start with '/', so trimming keeps a base URL ending in '/' from producing "//v1/…".
    val root = baseUrl.trimEnd('/')
    // Unknown response fields are ignored, so extra server fields do not fail decoding.
    val json = Json { ignoreUnknownKeys = true }

    companion object {
        /**
         * Matches 1 to 40 characters from lowercase ASCII letters, digits and '-', anchored at
         * both ends.
         */
        val AYUDA_KEY = Regex("^[a-z0-9-]{1,40}$")

        /** Lazily built process-wide HTTP client. */
        val shared: OkHttpClient by lazy { RetryAfter.httpClient() }

        /** Each '/'-separated segment of the thread path is URL-encoded. */
        fun threadPath(threadId: String): String =
            threadId.split('/').joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8.name()) }

        /**
         * The server's `error` and `message` joined (trimmed, empty and duplicate parts dropped);
         * falls back to the raw body, then to "HTTP <code>".
         */
        fun errorMessage(body: ErrorBody?, raw: String, code: Int): String {
            // If error is "rate_limited" and message is " too many ", the result is "rate_limited: too
            // many". If both are "x", it is just "x".
            val joined = listOf(body?.error, body?.message)
                .mapNotNull { it?.trim()?.takeIf { t -> t.isNotEmpty() } }
                .distinct()
                .joinToString(": ")
            return if (joined.isBlank()) {
                // The raw body is returned untrimmed when it is the fallback. An empty or blank body
                // gives, for example, "HTTP 502".
                if (raw.isBlank()) "HTTP $code" else raw
            } else {
                joined
            }
        }
    }

    /**
     * POST /v1/duty/clock-in. The optional free-text fields are trimmed and dropped when empty;
     * 200/201/202 decode as [ClockInResponse].
     */
    fun clockIn(
        siteId: String,
        point: GeoPoint,
        shiftId: String,
        clientEventId: String,
        overrideReason: String?,
        integrityNonce: String?,
        integrityToken: String?,
        overrideRequestId: String?,
        face: FaceProofWire?,
        faceEnroll: FaceEnrollWire?,
        faceUnavailable: String?,
    ): ApiResult<ClockInResponse> {
        // The override reason and request id are trimmed and dropped when blank. The integrity
        // nonce and token are sent exactly as given.
        val body = json.encodeToString(
            ClockInRequest.serializer(),
            ClockInRequest(
                siteId, point.latitude, point.longitude,
                shiftId.trim(), clientEventId.trim(),
                overrideReason?.trim()?.takeIf { it.isNotEmpty() },
                overrideRequestId?.trim()?.takeIf { it.isNotEmpty() },
                integrityNonce, integrityToken,
                face, faceEnroll, faceUnavailable,
            )
        )
        // Any of 200, 201 or 202 is decoded as a ClockInResponse. Every other code becomes an Err.
        return post("/v1/duty/clock-in", body, setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_ACCEPTED)) { r ->
            json.decodeFromString(ClockInResponse.serializer(), r.body?.string() ?: "")
        }
    }

    /**
     * POST /v1/duty/clock-out. The optional [claim] carries the captured time and clock age.
     * 200 decodes as [ClockOutResponse].
     */
    fun clockOut(sessionId: String, claim: TimeClaim?): ApiResult<ClockOutResponse> {
        val body = json.encodeToString(
            ClockOutRequest.serializer(),
            ClockOutRequest(sessionId = sessionId, capturedAt = claim?.capturedAt, ageMs = claim?.ageMs)
        )
        return post("/v1/duty/clock-out", body, setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(ClockOutResponse.serializer(), r.body?.string() ?: "")
        }
    }

    fun createIncident(request: IncidentCreateRequest): ApiResult<IncidentDto> {
        val body = json.encodeToString(IncidentCreateRequest.serializer(), request)
        return post("/v1/incidents", body, setOf(HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(IncidentDto.serializer(), r.body?.string() ?: "")
        }
    }

    /**
     * POST /v1/sos — the emergency lane. Shares the [IncidentCreateRequest] wire with
     * [createIncident]; 201 decodes as [IncidentDto].
     */
    fun createSos(request: IncidentCreateRequest): ApiResult<IncidentDto> {
        val body = json.encodeToString(IncidentCreateRequest.serializer(), request)
        return post("/v1/sos", body, setOf(HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(IncidentDto.serializer(), r.body?.string() ?: "")
        }
    }

    fun threadMediaBytes(path: String, mediaId: String): ApiResult<ByteArray> {
        if (accessToken.isBlank()) {
            return ApiResult.Err(HttpURLConnection.HTTP_UNAUTHORIZED, "unauthorized: missing access token (fail closed)")
        }
        // The media id is encoded whole, so a '/' inside it becomes %2F and cannot add a path
        // segment.
        val url = "$root/v1/threads/${threadPath(path)}/media/${URLEncoder.encode(mediaId, Charsets.UTF_8.name())}/content"
        val request = Request.Builder().url(url).apply { applyAuth(this) }.get().build()
        return try {
            client.newCall(request).execute().use { r ->
                // A 401 means the bearer was rejected: run the logout hook. Any other failure is
                // reported as not readable.
                if (r.code == HttpURLConnection.HTTP_UNAUTHORIZED) onUnauthorized()
                // r.body is checked for null once here. The !! calls below depend on this check.
                if (!r.isSuccessful || r.body == null) {
                    ApiResult.Err(r.code, "thread media not readable")
                } else if (r.body!!.contentLength() > 8_388_608L || r.body!!.source().request(8_388_609L)) {
                    // -1 marks a client-side refusal and cannot be confused with an HTTP status.
                    ApiResult.Err(-1, "thread media too large")
                } else {
                    ApiResult.Ok(r.body!!.bytes())
                }
            }
        } catch (e: Exception) { e.asNetworkErr() }
    }

    /** GET /v1/auth/me — fail closed if bearer missing. */
    fun getAuthMe(): ApiResult<AuthMeResponse> = get("/v1/auth/me") { r ->
        json.decodeFromString(AuthMeResponse.serializer(), r.body?.string() ?: "")
    }

    /** GET: the site's current post order, mapped to [PostOrder]. */
    fun getCurrentPostOrder(siteId: String): ApiResult<PostOrder> =
        when (val result = get("/v1/sites/$siteId/post-orders/current") { r ->
            json.decodeFromString(PostOrderCurrentDto.serializer(), r.body?.string() ?: "")
        }) {
            is ApiResult.Ok -> {
                // The cast holds because the decode lambda above returns only PostOrderCurrentDto.
                val dto = result.value as PostOrderCurrentDto
                ApiResult.Ok(
                    PostOrder(
                        version = dto.version, id = dto.id, siteId = dto.siteId, title = dto.title,
                        body = dto.body, publishedAt = dto.publishedAt, ackedAt = dto.ackedAt,
                        ackedSessionId = dto.ackedSessionId, guardId = dto.guardId, acked = dto.acked,
                    )
                )
            }
            is ApiResult.Err -> result
        }

    /** GET: dispatches addressed to this guard. */
    fun getDispatchInbox(): ApiResult<DispatchInboxResponse> =
        get("/v1/dispatches/inbox") { r ->
            json.decodeFromString(DispatchInboxResponse.serializer(), r.body?.string() ?: "")
        }

    /** GET: the guard's own assigned shifts; entries that don't map to a domain shift are dropped. */
    fun listMyShifts(): ApiResult<List<AssignedShift>> =
        when (val result = get("/v1/me/shifts") { r ->
            json.decodeFromString(MeShiftsResponse.serializer(), r.body?.string() ?: "")
        }) {
            is ApiResult.Ok -> ApiResult.Ok((result.value as MeShiftsResponse).shifts.mapNotNull { it.toDomain() })
            is ApiResult.Err -> result
        }

    /**
     * GET /v1/sites/{siteId}/routes — the site's patrol routes mapped to [PatrolRoute]. Checklist
     * items without an id are dropped; a missing label falls back to the id.
     */
    fun listSiteRoutes(siteId: String): ApiResult<List<PatrolRoute>> =
        when (val result = get("/v1/sites/$siteId/routes") { r ->
            json.decodeFromString(RoutesResponse.serializer(), r.body?.string() ?: "")
        }) {
            is ApiResult.Ok -> ApiResult.Ok(
                (result.value as RoutesResponse).routes.map { d ->
                    PatrolRoute(
                        id = d.id, siteId = d.siteId, name = d.name,
                        checkpoints = d.checkpoints.map { k ->
                            Checkpoint(
                                id = k.id, name = k.name, order = k.order,
                                qrPayload = k.qrPayload, nfcUid = k.nfcUid, lat = k.lat, lng = k.lng,
                                checklist = k.checklist.mapNotNull { c ->
                                    val cid = c.id ?: return@mapNotNull null
                                    // required is true only for an explicit true. A null on the
                                    // wire reads as false.
                                    ChecklistItemStub(id = cid, label = c.label ?: cid, required = c.required == true)
                                },
                                confirmMode = ConfirmMode.fromWire(k.confirmMode),
                                radiusM = k.toleranceM,
                            )
                        },
                    )
                }
            )
            is ApiResult.Err -> result
        }

    /**
     * POST /v1/patrols/start. The shift id is sent both as duty-session and session id, the client
     * event id as the client session id; 200/201 decode as [PatrolStartResultDto].
     */
    fun startPatrol(
        siteId: String,
        routeId: String,
        shiftId: String?,
        clientEventId: String?,
        claim: TimeClaim?,
    ): ApiResult<PatrolStartResultDto> {
        val body = json.encodeToString(
            StartPatrolRequest.serializer(),
            StartPatrolRequest(
                routeId = routeId,
                siteId = siteId,
                dutySessionId = shiftId,
                sessionId = shiftId,
                clientSessionId = clientEventId,
                capturedAt = claim?.capturedAt,
                ageMs = claim?.ageMs,
            ),
        )
        return post("/v1/patrols/start", body, setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(PatrolStartResultDto.serializer(), r.body?.string() ?: "")
        }
    }

    /** PUT [file] to a presigned [uploadUrl]; any 2xx is success. */
    fun uploadMedia(uploadUrl: String, file: File, mimeType: String): ApiResult<Unit> {
        // This request uses the presigned URL as given, not joined to root. It also skips the
        // blank-bearer check, so it works without an access token.
        val req = Request.Builder()
            .url(uploadUrl)
            .header("Content-Type", mimeType)
            .put(file.asRequestBody(mimeType.toMediaType()))
            // No bearer or App Check header on the presigned PUT.
            .build()
        return try {
            client.newCall(req).execute().use { r ->
                val body = r.body?.string() ?: ""
                // The whole 2xx range is success here, unlike post, which uses an explicit set.
                if (r.code in 200..299) ApiResult.Ok(Unit) else {
                    val ed = runCatching { json.decodeFromString(ErrorBody.serializer(), body) }.getOrNull()
                    val msg = errorMessage(ed, body, r.code)
                    ApiResult.Err(
                        r.code,
                        if (r.code == 401 || r.code == 403) "unauthorized/forbidden (fail closed): $msg" else msg,
                        RetryAfter.seconds(r.header("Retry-After")), ed?.error, ed?.attemptsLeft,
                    )
                }
            }
        } catch (e: Exception) { e.asNetworkErr() }
    }

    fun threadSearch(path: String, query: String): ApiResult<ThreadPageDto> = get(
        "/v1/threads/${threadPath(path)}/messages?q=${URLEncoder.encode(query, Charsets.UTF_8.name())}",
    ) { r -> json.decodeFromString(ThreadPageDto.serializer(), r.body?.string() ?: "") }

    /**
     * POST a message to a thread; 200/201 return the created message, read from the response's
     * `message` member or, without one, from the whole response object.
     */
    fun threadSend(path: String, dto: ThreadMessageCreateDto): ApiResult<ThreadMessageDto> {
        val body = json.encodeToString(ThreadMessageCreateDto.serializer(), dto)
        return when (val result = post("/v1/threads/${threadPath(path)}/messages", body, setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(JsonObject.serializer(), r.body?.string() ?: "")
        }) {
            is ApiResult.Ok -> runCatching {
                val obj = result.value as JsonObject
                // A response wrapped as {"message": {...}} and a bare message object both decode
                // to the same DTO.
                ApiResult.Ok(json.decodeFromJsonElement(ThreadMessageDto.serializer(), obj["message"] ?: obj))
            }.getOrElse { e -> ApiResult.Err(-1, "unreadable thread message: ${e.message}") }
            is ApiResult.Err -> result
        }
    }

    /** POST a typing ping; 204 is the ack, the result is ignored. */
    fun threadTyping(path: String) {
        // The ping's outcome, whether Ok, Err or network error, is discarded. A failed ping is
        // never reported to the caller.
        post("/v1/threads/${threadPath(path)}/typing", "{}", setOf(HttpURLConnection.HTTP_NO_CONTENT)) { Unit }
    }

    /** POST `/v1/dispatches/{id}/{action}` with optional resolve fields. */
    fun updateDispatch(
        id: String,
        action: String,
        capturedAtIso: String?,
        deviceLocation: GeoPoint? = null,
        outcome: String? = null,
        note: String? = null,
    ): ApiResult<DispatchDto> {
        // Only non-null arguments become keys. With every optional argument null, the body is
        // "{}".
        val body = buildMap<String, JsonElement> {
            if (outcome != null) put("outcome", JsonPrimitive(outcome))
            if (note != null) put("note", JsonPrimitive(note))
            // Optional device capture time.
            if (capturedAtIso != null) put("capturedAt", JsonPrimitive(capturedAtIso))
            if (deviceLocation != null) {
                // lat and lng are always added together, or not at all.
                put("lat", JsonPrimitive(deviceLocation.latitude))
                put("lng", JsonPrimitive(deviceLocation.longitude))
            }
        }
        val path = "/v1/dispatches/$id/$action"
        return post(path, json.encodeToString(MapSerializer(String.serializer(), JsonElement.serializer()), body), setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(DispatchDto.serializer(), r.body?.string() ?: "")
        }
    }

    /** PATCH one editable logbook entry; 200 decodes as [LogbookEntryDto]. */
    fun updateLogbookEntry(
        entryId: String,
        body: LogbookPatchRequest,
    ): ApiResult<LogbookEntryDto> =
        post("/v1/logbook/$entryId", json.encodeToString(LogbookPatchRequest.serializer(), body), setOf(HttpURLConnection.HTTP_OK), "PATCH") { r ->
            json.decodeFromString(LogbookEntryDto.serializer(), r.body?.string() ?: "")
        }

    /** POST `/v1/post-orders/{orderId}/ack`; a non-positive [ackedAtEpochMs] sends no ack time. */
    fun ackPostOrder(
        orderId: String,
        sessionId: String?,
        ackedAtEpochMs: Long?,
    ): ApiResult<PostOrderAckResultDto> {
        // Null, zero and negative times all produce no claim. A positive time is rendered by
        // Instant.toString() as ISO-8601 UTC ending in 'Z'.
        val claim = ackedAtEpochMs?.takeIf { it > 0L }?.let { t -> TimeClaim(Instant.ofEpochMilli(t).toString(), null) }
        // The same session id is sent both as sessionId and as dutySessionId.
        val body = json.encodeToString(
            PostOrderAckRequest.serializer(),
            PostOrderAckRequest(sessionId = sessionId, dutySessionId = sessionId, capturedAt = claim?.capturedAt),
        )
        val path = "/v1/post-orders/$orderId/ack"
        return post(path, body, setOf(HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(PostOrderAckResultDto.serializer(), r.body?.string() ?: "")
        }
    }

    /** POST further details to an open SOS incident; 200 decodes as [IncidentDto]. */
    fun addSosDetails(
        incidentId: String,
        details: String,
        capturedAt: String,
    ): ApiResult<IncidentDto> {
        val body = json.encodeToString(SosDetailsRequest.serializer(), SosDetailsRequest(details, capturedAt))
        return post("/v1/sos/$incidentId/details", body, setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(IncidentDto.serializer(), r.body?.string() ?: "")
        }
    }

    /** The bearer and App Check of [applyAuth] on [req], built as a GET. */
    fun authorize(req: Request.Builder): Request = req.apply { applyAuth(this) }.build()

    /** POST /v1/duty/clock-in with a prepared [request]; 200/201/202 decode as [ClockInResponse]. */
    fun enterDuty(request: ClockInRequest): ApiResult<ClockInResponse> {
        val body = json.encodeToString(ClockInRequest.serializer(), request)
        return post("/v1/duty/clock-in", body, setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_ACCEPTED)) { r ->
            json.decodeFromString(ClockInResponse.serializer(), r.body?.string() ?: "")
        }
    }

    /** GET one visit invitation of the site; 2xx decodes as [SiteVisitInvitationResponse]. */
    fun getVisitInvitation(siteId: String, invitationId: String): ApiResult<SiteVisitInvitationResponse> =
        get("/v1/sites/$siteId/visit-invitations/$invitationId") { r ->
            json.decodeFromString(SiteVisitInvitationResponse.serializer(), r.body?.string() ?: "")
        }

    /** GET: the dispatches addressed to this guard, as a list of [DispatchDto]. */
    fun listDispatch(): ApiResult<List<DispatchDto>> =
        when (val result = getDispatchInbox()) {
            is ApiResult.Ok -> ApiResult.Ok((result.value as DispatchInboxResponse).dispatches)
            is ApiResult.Err -> result
        }

    /** GET /v1/patrols/{runId} with the bearer only; 2xx decodes as [PatrolRunDto]. */
    fun patrolRun(runId: String): ApiResult<PatrolRunDto> = get("/v1/patrols/$runId", appCheck = false) { r ->
        json.decodeFromString(PatrolRunDto.serializer(), r.body?.string() ?: "")
    }

    /** GET the site's logbook for [day] (yyyy-MM-dd); 2xx decodes as [LogbookEntriesResponse]. */
    fun listDay(siteId: String, day: String): ApiResult<LogbookEntriesResponse> =
        get("/v1/sites/$siteId/logbook?day=${URLEncoder.encode(day, Charsets.UTF_8.name())}") { r ->
            json.decodeFromString(LogbookEntriesResponse.serializer(), r.body?.string() ?: "")
        }

    /** POST a note to logbook entry [entryId]; 200/201 decode as [LogbookNoteDto]. */
    fun addLogbookNote(entryId: String, request: LogbookNoteCreateRequest): ApiResult<LogbookNoteDto> {
        val body = json.encodeToString(LogbookNoteCreateRequest.serializer(), request)
        return post("/v1/logbook/$entryId/notes", body, setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(LogbookNoteDto.serializer(), r.body?.string() ?: "")
        }
    }

    /**
     * POST a household item of [kind] (`people`, `vehicles`, `parkings`) to the unit; 200/201
     * decode as [HouseholdItemResult].
     */
    fun addHouseholdItem(unitId: String, kind: String, fields: JsonObject): ApiResult<HouseholdItemResult> =
        post("/v1/units/$unitId/household/$kind", json.encodeToString(JsonObject.serializer(), fields), setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(HouseholdItemResult.serializer(), r.body?.string() ?: "")
        }

    /** PATCH one household item with the changed [fields]; 200 decodes as [HouseholdItemResult]. */
    fun updateHouseholdItem(unitId: String, kind: String, itemId: String, fields: JsonObject): ApiResult<HouseholdItemResult> =
        post("/v1/units/$unitId/household/$kind/$itemId", json.encodeToString(JsonObject.serializer(), fields), setOf(HttpURLConnection.HTTP_OK), "PATCH") { r ->
            json.decodeFromString(HouseholdItemResult.serializer(), r.body?.string() ?: "")
        }

    /** DELETE one household item; 200 and 204 are success. */
    fun removeHouseholdItem(unitId: String, kind: String, itemId: String): ApiResult<Unit> =
        post("/v1/units/$unitId/household/$kind/$itemId", "{}", setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NO_CONTENT), "DELETE") { Unit }

    /** PATCH the unit itself (its label); 200 is success. */
    fun updateUnit(unitId: String, fields: JsonObject): ApiResult<Unit> =
        post("/v1/units/$unitId", json.encodeToString(JsonObject.serializer(), fields), setOf(HttpURLConnection.HTTP_OK), "PATCH") { Unit }

    /** GET /v1/agent/me — the assistant's offer for this guard, as [AgentMeDto]. */
    fun me(): ApiResult<AgentMeDto> = get("/v1/agent/me") { r ->
        json.decodeFromString(AgentMeDto.serializer(), r.body?.string() ?: "")
    }

    /** POST a call to Central on the guard's thread; 200/201 decode as [CallEnvelopeDto], 409 is busy. */
    fun startCall(mode: CallMode): ApiResult<CallEnvelopeDto> {
        val body = json.encodeToString(CallStartDto.serializer(), CallStartDto(mode.wire))
        return post("/v1/threads/guard/me/calls", body, setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(CallEnvelopeDto.serializer(), r.body?.string() ?: "")
        }
    }

    /** GET the guard's current call with the bearer only; 2xx decodes as [CallEnvelopeDto]. */
    fun myCall(): ApiResult<CallEnvelopeDto> = get("/v1/threads/guard/me/calls/live", appCheck = false) { r ->
        json.decodeFromString(CallEnvelopeDto.serializer(), r.body?.string() ?: "")
    }

    /** GET the ICE servers for calls with the bearer only; 2xx decodes as [IceServersDto]. */
    fun iceServers(): ApiResult<IceServersDto> = get("/v1/calls/ice", appCheck = false) { r ->
        json.decodeFromString(IceServersDto.serializer(), r.body?.string() ?: "")
    }

    /** POST: answer a ringing call; 200 decodes as [CallEnvelopeDto]. */
    fun answerCall(callId: String): ApiResult<CallEnvelopeDto> =
        post("/v1/calls/${URLEncoder.encode(callId, Charsets.UTF_8.name())}/answer", "{}", setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(CallEnvelopeDto.serializer(), r.body?.string() ?: "")
        }

    /** POST a WebRTC signal of [type] with its [payload]; only 204 is success. */
    fun signalCall(type: String, callId: String, payload: JsonElement): ApiResult<Unit> {
        // Encoding the id keeps characters such as '/' from changing the path; spaces become '+'.
        val path = "/v1/calls/" + URLEncoder.encode(callId, Charsets.UTF_8.name()) + "/signal"
        val body = json.encodeToString(CallSignalDto.serializer(), CallSignalDto(type, payload))
        return post(path, body, setOf(HttpURLConnection.HTTP_NO_CONTENT)) { Unit }
    }

    /**
     * GET with classified non-2xx errors; a 401 with a bearer runs [onUnauthorized]. Without
     * [appCheck] only the bearer is sent.
     */
    private fun <T> get(path: String, appCheck: Boolean = true, decode: (Response) -> T): ApiResult<T> = raw(path, appCheck) { r ->
        if (r.code !in HttpURLConnection.HTTP_OK..299) {
            val body = r.body?.string() ?: ""
            val ed = runCatching { json.decodeFromString(ErrorBody.serializer(), body) }.getOrNull()
            val msg = errorMessage(ed, body, r.code)
            // A 401 means the bearer was rejected server-side: run the logout hook. A 403 stays
            // fail-closed but does not log out.
            if (r.code == HttpURLConnection.HTTP_UNAUTHORIZED && accessToken.isNotBlank()) onUnauthorized()
            ApiResult.Err(
                r.code,
                if (r.code == 401 || r.code == 403) "unauthorized/forbidden (fail closed): $msg" else msg,
                RetryAfter.seconds(r.header("Retry-After")),
                ed?.error,
                ed?.attemptsLeft,
            )
        } else {
            ApiResult.Ok(decode(r))
        }
    }

    /**
     * The shared GET transport: fail closed without a bearer (typed Err, no request) except for
     * `/health`, attach the auth via [applyAuth] (only the bearer without [appCheck]), convert
     * transport failure to a network Err.
     */
    private fun <T> raw(path: String, appCheck: Boolean = true, decode: (Response) -> ApiResult<T>): ApiResult<T> {
        // Only the exact path "/health" may go out without a bearer. Every other path returns a
        // 401 Err without making a request.
        if (path != "/health" && accessToken.isBlank()) {
            return ApiResult.Err(HttpURLConnection.HTTP_UNAUTHORIZED, "unauthorized: missing access token (fail closed)")
        }
        val request = Request.Builder().url("$root$path")
            .apply { if (appCheck) applyAuth(this) else header("Authorization", "Bearer $accessToken") }
            .get().build()
        return try {
            // use closes the response after decode returns. Every decode lambda must read the body
            // inside this call.
            client.newCall(request).execute().use { r -> decode(r) }
        } catch (e: Exception) { e.asNetworkErr() }
    }

    /**
     * Send a JSON body ([method], POST by default) with the bearer and App Check; fail closed
     * without a bearer; status codes outside [ok] become classified errors.
     */
    private fun <T> post(path: String, body: String, ok: Set<Int>, method: String = "POST", decode: (Response) -> T): ApiResult<T> {
        if (accessToken.isBlank()) {
            return ApiResult.Err(HttpURLConnection.HTTP_UNAUTHORIZED, "unauthorized: missing access token (fail closed)")
        }
        // Content-Type is set explicitly as well as through the body's media type, which is
        // application/json with utf-8.
        val request = Request.Builder().url("$root$path").apply { applyAuth(this) }
            .header("Content-Type", "application/json")
            .method(method, body.toRequestBody(media)).build()
        return try {
            // Decoding runs inside the try. A body that does not parse as the expected DTO,
            // including an empty body read as "", surfaces as a network Err rather than an
            // exception.
            client.newCall(request).execute().use { r ->
                if (r.code !in ok) {
                    val b = r.body?.string() ?: ""
                    val ed = runCatching { json.decodeFromString(ErrorBody.serializer(), b) }.getOrNull()
                    val msg = errorMessage(ed, b, r.code)
                    if (r.code == HttpURLConnection.HTTP_UNAUTHORIZED && accessToken.isNotBlank()) onUnauthorized()
                    ApiResult.Err(
                        r.code,
                        if (r.code == 401 || r.code == 403) "unauthorized/forbidden (fail closed): $msg" else msg,
                        RetryAfter.seconds(r.header("Retry-After")),
                        ed?.error,
                        ed?.attemptsLeft,
                    )
                } else ApiResult.Ok(decode(r))
            }
        } catch (e: Exception) { e.asNetworkErr() }
    }

    /** POST: accept a door check-in as an entry; 200/201 decode as the [PorterEntryDto] made. */
    fun acceptDoorCheckin(checkinId: String, request: CheckinAcceptRequest): ApiResult<PorterEntryDto> {
        val body = json.encodeToString(CheckinAcceptRequest.serializer(), request)
        val path = "/v1/checkins/" + URLEncoder.encode(checkinId, Charsets.UTF_8.name()) + "/accept"
        return post(path, body, setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(PorterEntryDto.serializer(), r.body?.string() ?: "")
        }
    }

    /** POST: reject a door check-in with its [reason]; 200 decodes as [CheckinRejectResponse]. */
    fun rejectDoorCheckin(checkinId: String, reason: String): ApiResult<CheckinRejectResponse> {
        val body = json.encodeToString(CheckinRejectRequest.serializer(), CheckinRejectRequest(reason))
        val path = "/v1/checkins/" + URLEncoder.encode(checkinId, Charsets.UTF_8.name()) + "/reject"
        return post(path, body, setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(CheckinRejectResponse.serializer(), r.body?.string() ?: "")
        }
    }

    /**
     * POST the document to the site's known-visitor lookup; 200 gives the visitor last seen with
     * it, or null when the site never saw it.
     */
    fun knownVisitor(siteId: String, docType: DocType, docNumber: String): ApiResult<KnownVisitor?> {
        val body = json.encodeToString(KnownVisitorRequest.serializer(), KnownVisitorRequest(docType.wire, docNumber))
        return post("/v1/sites/$siteId/known-visitors/lookup", body, setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(KnownVisitorResponse.serializer(), r.body?.string() ?: "").visitor?.let { v ->
                KnownVisitor(
                    name = v.name.trim(),
                    plate = v.plate?.ifBlank { null },
                    unitId = v.unitId,
                    kind = VisitKind.fromWire(v.visitKind),
                    company = v.company?.ifBlank { null },
                    authorizedBy = v.authorizedBy?.ifBlank { null },
                    lastEnteredAtMs = v.lastEnteredAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
                    authorizedResidentId = v.authorizedResidentId,
                    authorizedMethod = KnownVisitors.repeatable(v.authorizedMethod),
                    destinationArea = DestinationArea.fromWire(v.destinationArea),
                    stay = ExpectedStay.of(v.stayMinutes, v.stayAllDay),
                )
            }
        }
    }

    /**
     * GET one page of the site's visits entered inside [from] (and its shift band), newest first,
     * matching [visitorQuery] when given, older than [cursor] when given.
     */
    fun listVisitHistory(siteId: String, from: HistoryWindow, visitorQuery: String?, cursor: String?): ApiResult<VisitHistoryPage> {
        val enc = { v: String -> URLEncoder.encode(v, Charsets.UTF_8.name()) }
        val query = buildString {
            append("?from=").append(enc(from.from.toString())).append("&to=").append(enc(from.to.toString()))
            from.shift?.let { append("&band=").append(enc(it.name)) }
            visitorQuery?.let { append("&q=").append(enc(it)) }
            cursor?.let { append("&before=").append(enc(it)) }
        }
        return get("/v1/sites/$siteId/visits$query") { r ->
            val page = json.decodeFromString(VisitsResponse.serializer(), r.body?.string() ?: "")
            VisitHistoryPage(
                page.visits.mapNotNull(EntryGaps::toDomain),
                page.nextCursor,
                HistoryPick.bands(page.shiftBands.map { Triple(it.name, it.start, it.end) }),
            )
        }
    }

    /**
     * POST one checkpoint event of run [runId]; 201, or 200 for a clientEventId the server already
     * has, decode as [CheckpointEventResultDto].
     */
    fun recordCheckpoint(runId: String, event: JsonObject): ApiResult<CheckpointEventResultDto> =
        post("/v1/patrols/$runId/checkpoints", json.encodeToString(JsonObject.serializer(), event), setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(CheckpointEventResultDto.serializer(), r.body?.string() ?: "")
        }

    /** POST the close of run [runId]; 200 decodes as [PatrolCompleteResultDto]. */
    fun completePatrol(runId: String, request: PatrolCompleteRequest): ApiResult<PatrolCompleteResultDto> =
        post("/v1/patrols/$runId/complete", json.encodeToString(PatrolCompleteRequest.serializer(), request), setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(PatrolCompleteResultDto.serializer(), r.body?.string() ?: "")
        }

    /** POST a new logbook entry; 200/201 decode as [LogbookEntryDto]. */
    fun createLogbookEntry(request: LogbookCreateRequest): ApiResult<LogbookEntryDto> =
        post("/v1/logbook", json.encodeToString(LogbookCreateRequest.serializer(), request), setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(LogbookEntryDto.serializer(), r.body?.string() ?: "")
        }

    /** POST /v1/media for a logbook photo; 200/201 decode as [LogbookMediaRegisterResponse]. */
    fun registerLogbookMedia(request: LogbookMediaRegisterRequest): ApiResult<LogbookMediaRegisterResponse> =
        post("/v1/media", json.encodeToString(LogbookMediaRegisterRequest.serializer(), request), setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(LogbookMediaRegisterResponse.serializer(), r.body?.string() ?: "")
        }

    /** POST /v1/media/{mediaId}/complete once the bytes are uploaded; 200 decodes as [MediaCompleteResponse]. */
    fun completeMedia(mediaId: String): ApiResult<MediaCompleteResponse> =
        post("/v1/media/$mediaId/complete", "{}", setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(MediaCompleteResponse.serializer(), r.body?.string() ?: "")
        }

    /** POST the completion of task [taskInstanceId] of duty [sessionId]; 200/201 decode as [TaskCompletionDto]. */
    fun completeTask(sessionId: String, taskInstanceId: String, request: TaskCompletionRequest): ApiResult<TaskCompletionDto> =
        post("/v1/duty/$sessionId/tasks/$taskInstanceId/complete", json.encodeToString(TaskCompletionRequest.serializer(), request), setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(TaskCompletionDto.serializer(), r.body?.string() ?: "")
        }

    /** POST a gate entry (or a refused visitor) at the site; 200/201 decode as [PorterEntryDto]. */
    fun createVisit(siteId: String, request: PorterVisitCreateRequest): ApiResult<PorterEntryDto> =
        post("/v1/sites/$siteId/visits", json.encodeToString(PorterVisitCreateRequest.serializer(), request), setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(PorterEntryDto.serializer(), r.body?.string() ?: "")
        }

    /** POST the exit of visit [visitId]; 200 decodes as [PorterEntryDto]. */
    fun checkoutVisit(visitId: String, request: PorterCheckoutRequest): ApiResult<PorterEntryDto> =
        post("/v1/visits/$visitId/checkout", json.encodeToString(PorterCheckoutRequest.serializer(), request), setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(PorterEntryDto.serializer(), r.body?.string() ?: "")
        }

    /** POST a longer stay for visit [visitId]; 200 decodes as [PorterEntryDto]. */
    fun extendVisit(visitId: String, request: PorterExtendRequest): ApiResult<PorterEntryDto> =
        post("/v1/visits/$visitId/extend", json.encodeToString(PorterExtendRequest.serializer(), request), setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(PorterEntryDto.serializer(), r.body?.string() ?: "")
        }

    /** POST a parcel received at the desk; 200/201 decode as [ParcelDto]. */
    fun createParcel(siteId: String, request: ParcelCreateRequest): ApiResult<ParcelDto> =
        post("/v1/sites/$siteId/parcels", json.encodeToString(ParcelCreateRequest.serializer(), request), setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(ParcelDto.serializer(), r.body?.string() ?: "")
        }

    /** POST the collection of parcel [parcelId]; 200 decodes as [ParcelDto]. */
    fun collectParcel(parcelId: String, request: ParcelCollectRequest): ApiResult<ParcelDto> =
        post("/v1/parcels/$parcelId/collect", json.encodeToString(ParcelCollectRequest.serializer(), request), setOf(HttpURLConnection.HTTP_OK)) { r ->
            json.decodeFromString(ParcelDto.serializer(), r.body?.string() ?: "")
        }

    /** POST a new-resident request for a unit of the site; 200/201 decode as [ResidentRequestReply]. */
    fun createResidentRequest(siteId: String, request: ResidentRequestCreateRequest): ApiResult<ResidentRequestReply> =
        post("/v1/sites/$siteId/resident-requests", json.encodeToString(ResidentRequestCreateRequest.serializer(), request), setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(ResidentRequestReply.serializer(), r.body?.string() ?: "")
        }

    /**
     * GET a page of a thread's messages; with [afterRev] only the messages changed after that
     * revision. 2xx decodes as [ThreadPageDto].
     */
    fun threadPage(path: String, afterRev: Long? = null): ApiResult<ThreadPageDto> =
        get("/v1/threads/${threadPath(path)}/messages" + (afterRev?.let { "?afterRev=$it" } ?: "")) { r ->
            json.decodeFromString(ThreadPageDto.serializer(), r.body?.string() ?: "")
        }

    /** GET the guard's threads (Central and the site's units); 2xx decodes as [ThreadInboxDto]. */
    fun threadInbox(): ApiResult<ThreadInboxDto> = get("/v1/threads") { r ->
        json.decodeFromString(ThreadInboxDto.serializer(), r.body?.string() ?: "")
    }

    /** POST the guard's read cursor of a thread; 200 returns the thread, read from its `thread` member. */
    fun threadRead(path: String, readSeq: Long): ApiResult<ThreadDto> {
        val body = json.encodeToString(ThreadReadDto.serializer(), ThreadReadDto(readSeq))
        return post("/v1/threads/${threadPath(path)}/read", body, setOf(HttpURLConnection.HTTP_OK)) { r ->
            val obj = json.decodeFromString(JsonObject.serializer(), r.body?.string() ?: "")
            json.decodeFromJsonElement(ThreadDto.serializer(), obj["thread"] ?: obj)
        }
    }

    /** PUT the guard's reaction on message [messageId] ([emoji] null clears it); 200 decodes as [ThreadMessageChangeDto]. */
    fun threadReact(path: String, messageId: String, emoji: String?): ApiResult<ThreadMessageChangeDto> =
        threadChange(path, "/messages/${URLEncoder.encode(messageId, Charsets.UTF_8.name())}/reaction",
            json.encodeToString(ThreadReactionPutDto.serializer(), ThreadReactionPutDto(emoji)), "PUT")

    /** PATCH the body of the guard's own message [messageId]; 200 decodes as [ThreadMessageChangeDto]. */
    fun threadEdit(path: String, messageId: String, body: String): ApiResult<ThreadMessageChangeDto> =
        threadChange(path, "/messages/${URLEncoder.encode(messageId, Charsets.UTF_8.name())}",
            json.encodeToString(ThreadEditDto.serializer(), ThreadEditDto(body)), "PATCH")

    /** DELETE the guard's own message [messageId] for everyone; 200 decodes as [ThreadMessageChangeDto]. */
    fun threadDelete(path: String, messageId: String): ApiResult<ThreadMessageChangeDto> =
        threadChange(path, "/messages/${URLEncoder.encode(messageId, Charsets.UTF_8.name())}", "{}", "DELETE")

    /** POST: hide message [messageId] for this guard only; 204 is success. */
    fun threadHide(path: String, messageId: String): ApiResult<Unit> =
        post("/v1/threads/${threadPath(path)}/messages/${URLEncoder.encode(messageId, Charsets.UTF_8.name())}/hide", "{}",
            setOf(HttpURLConnection.HTTP_NO_CONTENT)) { Unit }

    /** POST a copy of another thread's message into this thread; 200/201 decode as [ThreadMessageChangeDto]. */
    fun threadForward(path: String, dto: ThreadForwardDto): ApiResult<ThreadMessageChangeDto> =
        post("/v1/threads/${threadPath(path)}/forward", json.encodeToString(ThreadForwardDto.serializer(), dto),
            setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED)) { r ->
            json.decodeFromString(ThreadMessageChangeDto.serializer(), r.body?.string() ?: "")
        }

    private fun threadChange(path: String, rest: String, body: String, method: String): ApiResult<ThreadMessageChangeDto> =
        post("/v1/threads/${threadPath(path)}$rest", body, setOf(HttpURLConnection.HTTP_OK), method) { r ->
            json.decodeFromString(ThreadMessageChangeDto.serializer(), r.body?.string() ?: "")
        }

    /** GET the site's units. */
    fun listUnits(siteId: String): ApiResult<UnitsResponse> = get("/v1/sites/$siteId/units") { r ->
        json.decodeFromString(UnitsResponse.serializer(), r.body?.string() ?: "")
    }

    /** GET the guard's own credentials (licence card) for the clock-in gate. */
    fun myCredentials(): ApiResult<GuardCredentialsResponse> = get("/v1/me/credentials") { r ->
        json.decodeFromString(GuardCredentialsResponse.serializer(), r.body?.string() ?: "")
    }

    /**
     * Attach the bearer and, while a held App Check token has not expired, the App Check header.
     * Without a bearer nothing is attached.
     */
    fun applyAuth(req: Request.Builder) {
        if (accessToken.isNotBlank()) {
            req.header("Authorization", "Bearer $accessToken")
            val now = System.currentTimeMillis()
            // An expired App Check token is left off rather than sent. The expiry is compared with
            // the wall clock at the moment each request is built, not when the client was made.
            AppCheckTokens.held?.takeIf { it.expiresAtMs > now }?.token?.let { req.header("X-Firebase-AppCheck", it) }
        }
    }

    // Property initializers run in declaration order during construction. This one is already set
    // before any method can call post, so its place at the end of the class is harmless.
    val media = "application/json; charset=utf-8".toMediaType()

    /** GET /v1/ayuda: the help catalogue of one role and module; both keys must match [AYUDA_KEY]. */
    fun ayuda(rol: String, modulo: String): ApiResult<AyudaCatalogDto> =
        if (!AYUDA_KEY.matches(rol) || !AYUDA_KEY.matches(modulo)) ApiResult.Err(400, "invalid help key")
        else get("/v1/ayuda?rol=$rol&modulo=$modulo") { r -> json.decodeFromString(AyudaCatalogDto.serializer(), r.body!!.string()) }

    /**
     * GET one page of the site's parcels received inside [lookback] (and its shift band), newest
     * first, matching [q] when given, older than the cursor [before] when given.
     */
    fun listHistory(siteId: String, lookback: HistoryWindow, q: String?, before: String?): ApiResult<ParcelHistoryPage> {
        val enc = { v: String -> URLEncoder.encode(v, Charsets.UTF_8.name()) }
        val query = buildString {
            append("?from=").append(enc(lookback.from.toString())).append("&to=").append(enc(lookback.to.toString()))
            lookback.shift?.let { append("&band=").append(enc(it.name)) }
            q?.let { append("&q=").append(enc(it)) }
            before?.let { append("&before=").append(enc(it)) }
        }
        return get("/v1/sites/$siteId/parcels$query") { r ->
            val page = json.decodeFromString(ParcelsResponse.serializer(), r.body?.string() ?: "")
            ParcelHistoryPage(
                ArrayList(page.parcels.map { it.toDomain() }),
                page.nextCursor,
                HistoryPick.bands(page.shiftBands.map { Triple(it.name, it.start, it.end) }),
            )
        }
    }
}

/**
 * Message falls back to the class name when absent; only RequestNotSentException is flagged as
 * not sent.
 */
fun Exception.asNetworkErr(): ApiResult.Err =
    ApiResult.Err(-1, message ?: javaClass.simpleName, neverSent = this is RequestNotSentException)

/** [Exception.asNetworkErr] in call form, as most callers write it. */
@JvmName("asNetworkErrOf")
fun asNetworkErr(e: Exception): ApiResult.Err = e.asNetworkErr()
