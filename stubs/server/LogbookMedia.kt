// Stand-in for the app's REST server, logbook and media: logbook day lists, entries, edits and
// notes; media register, byte upload (PUT to a signed URL on this same server, no bearer),
// complete, download and thumbnail, and attaching media to incidents or entries.
package stubserver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Duration
import java.time.LocalDate

internal fun Router.logbookMediaRoutes(st: State) {
    get("/v1/sites/{siteId}/logbook") { req ->
        val siteId = req.p("siteId")
        st.siteFor(req.guardId, siteId)
        val day = req.query["day"]?.let { runCatching { LocalDate.parse(it) }.getOrElse { throw ApiError(400, "invalid_day", "day is yyyy-MM-dd") } }
            ?: LocalDate.now(st.clock.withZone(Seed.ZONE))
        fun sameDay(iso: String?) = parseInstant(iso)?.atZone(Seed.ZONE)?.toLocalDate() == day
        ok(obj("entries" to st.logbook.values.filter { it.s("siteId") == siteId && sameDay(it.s("capturedAt")) }
            .sortedBy { it.s("capturedAt") }.map { entryOut(st, it) },
            "incidents" to st.incidents.values.filter { it.s("siteId") == siteId && sameDay(it.s("createdAt")) }.sortedBy { it.s("createdAt") }.map {
                obj("id" to it.s("id"), "clientEventId" to it.s("clientEventId"), "title" to it.s("title"), "notes" to it.s("notes"),
                    "typeLabel" to it.s("typeLabel"), "status" to it.s("status"), "guardName" to st.guardName(it.s("guardId")!!), "capturedAt" to it.s("createdAt"))
            }))
    }

    post("/v1/logbook") { req ->
        val cev = req.need("clientEventId")
        st.idem["logbook/${req.guardId}/$cev"]?.let { return@post ok(entryOut(st, st.logbook.getValue(it)), 201) }
        val session = st.sessionOf(req.guardId, req.str("dutySessionId"))
        val siteId = session?.s("siteId") ?: req.str("siteId")?.also { st.siteFor(req.guardId, it) }
            ?: throw ApiError(409, "duty_session_not_active", "no duty session to file the entry under")
        val mediaIds = (req.body.a("mediaIds")?.map { it.jsonPrimitive.content }.orEmpty() + listOfNotNull(req.str("mediaId"))).distinct()
        val e = createLogbookEntry(st, req.guardId, siteId, session?.s("id"), req.need("entryType"), req.need("title"), req.need("body"),
            req.str("capturedAt")?.takeIf { parseInstant(it) != null }, mediaIds, cev)
        ok(entryOut(st, e), 201)
    }

    patch("/v1/logbook/{id}") { req ->
        val e = st.logbook[req.p("id")] ?: throw ApiError(404, "entry_not_found", "no logbook entry ${req.p("id")}")
        st.siteFor(req.guardId, e.s("siteId")!!)
        if (e.s("guardId") != req.guardId) throw ApiError(403, "not_author", "only the author edits an entry")
        if (e.s("closedAt") != null) throw ApiError(409, "entry_closed", "the entry is closed")
        val out = e.with("title" to req.need("title"), "body" to req.need("body"), "editedAt" to st.nowIso(), "status" to "edited")
        st.logbook[e.s("id")!!] = out
        ok(entryOut(st, out))
    }

    get("/v1/logbook/{id}/notes") { req ->
        val e = st.logbook[req.p("id")] ?: throw ApiError(404, "entry_not_found", "no logbook entry ${req.p("id")}")
        st.siteFor(req.guardId, e.s("siteId")!!)
        ok(obj("notes" to st.logbookNotes.values.filter { it.s("entryId") == e.s("id") }.sortedBy { it.s("occurredAt") }.map { it.without("clientEventId") }))
    }

    post("/v1/logbook/{id}/notes") { req ->
        val e = st.logbook[req.p("id")] ?: throw ApiError(404, "entry_not_found", "no logbook entry ${req.p("id")}")
        st.siteFor(req.guardId, e.s("siteId")!!)
        val cev = req.need("clientEventId")
        st.idem["lbnote/${req.guardId}/$cev"]?.let { return@post ok(st.logbookNotes.getValue(it).without("clientEventId"), 201) }
        val id = st.newId("note")
        val n = obj("id" to id, "entryId" to e.s("id"), "authorId" to req.guardId, "authorName" to st.guardName(req.guardId),
            "kind" to req.need("kind"), "body" to req.need("body"), "occurredAt" to (req.str("occurredAt") ?: st.nowIso()),
            "receivedAt" to st.nowIso(), "clientEventId" to cev)
        st.logbookNotes[id] = n
        st.idem["lbnote/${req.guardId}/$cev"] = id
        ok(n.without("clientEventId"), 201)
    }

    // ---- media ----
    post("/v1/media") { req -> registerMedia(st, req, null) }

    put("/v1/media/{id}/upload", auth = false) { req ->
        val m = st.media[req.p("id")] ?: throw ApiError(404, "media_not_found", "no media ${req.p("id")}")
        if (req.query["sig"] != m.s("sig")) throw ApiError(403, "upload_link_invalid", "signature does not match")
        if (parseInstant(m.s("uploadExpiresAt"))!!.isBefore(st.now())) throw ApiError(403, "upload_link_expired", "register again for a new link")
        if (m.s("status") == "stored") throw ApiError(409, "media_already_stored", "media is already stored")
        val bytes = req.rawBody
        if (bytes.size > m.l("sizeBytes")!!) throw ApiError(413, "upload_too_large", "more bytes than registered")
        if (bytes.size.toLong() != m.l("sizeBytes")) throw ApiError(400, "size_mismatch", "got ${bytes.size} bytes, registered ${m.l("sizeBytes")}")
        if (sha256Hex(bytes) != m.s("sha256")!!.lowercase()) throw ApiError(422, "hash_mismatch", "sha256 differs from the registered one")
        st.mediaBytes[m.s("id")!!] = bytes
        st.media[m.s("id")!!] = m.with("status" to "uploaded", "uploadedAt" to st.nowIso())
        noContent()
    }

    post("/v1/media/{id}/complete") { req ->
        val m = st.media[req.p("id")]?.takeIf { it.s("guardId") == req.guardId } ?: throw ApiError(404, "media_not_found", "no media ${req.p("id")}")
        if (m.s("id") !in st.mediaBytes) throw ApiError(422, "media_upload_missing", "upload the bytes first")
        if (m.s("status") != "stored") st.media[m.s("id")!!] = m.with("status" to "stored", "storedAt" to st.nowIso())
        ok(obj("status" to "stored", "mediaId" to m.s("id")))
    }

    get("/v1/media/{id}") { req -> mediaBytes(st, req.p("id")) }
    get("/v1/media/{id}/thumb") { req -> mediaBytes(st, req.p("id")) }

    post("/v1/incidents/{id}/media") { req ->
        val inc = st.incidents[req.p("id")]?.takeIf { it.s("guardId") == req.guardId } ?: throw ApiError(404, "incident_not_found", "no incident")
        val list = attachList(st, req)
        val merged = (inc.a("media").orEmpty().map { it as JsonObject }.filter { o -> list.none { it.s("mediaId") == o.s("mediaId") } } + list)
        st.incidents[inc.s("id")!!] = inc.with("media" to merged, "photoAttached" to true)
        ok(obj("media" to merged))
    }

    post("/v1/logbook/{id}/media") { req ->
        val e = st.logbook[req.p("id")]?.takeIf { it.s("guardId") == req.guardId } ?: throw ApiError(404, "entry_not_found", "no entry")
        val ids = (e.a("mediaIds")?.map { it.jsonPrimitive.content }.orEmpty() + attachList(st, req).map { it.s("mediaId")!! }).distinct()
        st.logbook[e.s("id")!!] = e.with("mediaIds" to ids)
        ok(obj("media" to ids.map { mediaRef(st, it, req.base) }))
    }
}

internal fun createLogbookEntry(st: State, guardId: String, siteId: String, sessionId: String?, entryType: String, title: String, body: String,
                                capturedAt: String?, mediaIds: List<String>, clientEventId: String?): JsonObject {
    val id = st.newId("lb")
    val e = obj("id" to id, "siteId" to siteId, "dutySessionId" to sessionId, "guardId" to guardId, "guardName" to st.guardName(guardId),
        "entryType" to entryType, "title" to title, "body" to body, "capturedAt" to (capturedAt ?: st.nowIso()), "receivedAt" to st.nowIso(),
        "status" to "open", "mediaIds" to mediaIds, "clientEventId" to clientEventId)
    st.logbook[id] = e
    clientEventId?.let { st.idem["logbook/$guardId/$it"] = id }
    st.dutyEvent(sessionId, "logbook", "Bitácora: $title")
    return e
}

/** Each attachment as the app's LogbookAttachmentDto: the media's id, and the content type and status of the media the app sent. */
private fun entryOut(st: State, e: JsonObject): JsonObject = e.without("mediaIds", "clientEventId").with("attachments" to
    e.a("mediaIds").orEmpty().map { m -> val mid = m.jsonPrimitive.content
        obj("mediaId" to mid, "contentType" to st.media[mid]?.s("contentType"), "status" to (st.media[mid]?.s("status") ?: "missing"))
    })

private fun attachList(st: State, req: Req): List<JsonObject> {
    val ids = (req.body.a("mediaIds") ?: req.body.a("incidentIds"))?.map { it.jsonPrimitive.content }
        ?: throw ApiError(400, "missing_field", "mediaIds is required")
    ids.forEach { if (st.media[it]?.s("guardId") != req.guardId) throw ApiError(404, "media_not_found", "no media $it") }
    return ids.map { mediaRef(st, it, req.base) }
}

private fun mediaRef(st: State, id: String, base: String) =
    obj("mediaId" to id, "status" to (st.media[id]?.s("status") ?: "missing"), "thumbnailUrl" to "$base/v1/media/$id/thumb")

private fun mediaBytes(st: State, id: String): Resp {
    val m = st.media[id]?.takeIf { it.s("status") == "stored" } ?: throw ApiError(404, "media_not_found", "no stored media $id")
    return Resp.Bytes(200, st.mediaBytes.getValue(id), m.s("contentType")!!)
}

private val MEDIA_TYPES = Regex("^(image/[a-z0-9.+-]+|audio/[a-z0-9.+-]+|video/[a-z0-9.+-]+|application/pdf)$")

/** POST /v1/media and /v1/threads/{T}/media: idempotent on clientMediaId; hands out a signed upload URL on this server. */
internal fun registerMedia(st: State, req: Req, threadId: String?): Resp {
    val siteId = req.need("siteId")
    st.siteFor(req.guardId, siteId)
    val clientMediaId = req.need("clientMediaId")
    val contentType = req.need("contentType").lowercase()
    val size = req.body.l("sizeBytes") ?: throw ApiError(400, "missing_field", "sizeBytes is required")
    val sha = req.need("sha256").lowercase()
    if (!MEDIA_TYPES.matches(contentType)) throw ApiError(422, "unsupported_content_type", contentType)
    if (size <= 0) throw ApiError(400, "invalid_size", "sizeBytes must be positive")
    if (size > 25L * 1024 * 1024) throw ApiError(413, "media_too_large", "at most 25 MiB")
    if (!Regex("^[0-9a-f]{64}$").matches(sha)) throw ApiError(400, "invalid_sha256", "sha256 is 64 hex digits")
    val prior = st.idem["media/${req.guardId}/$clientMediaId"]?.let { st.media[it] }
    if (prior != null && prior.s("status") == "stored") return ok(obj("mediaId" to prior.s("id"), "status" to "stored"))
    val id = prior?.s("id") ?: st.newId("med")
    val sig = st.secret()
    val m = obj("id" to id, "guardId" to req.guardId, "siteId" to siteId, "threadId" to threadId, "clientMediaId" to clientMediaId,
        "contentType" to contentType, "sizeBytes" to size, "sha256" to sha, "capturedAt" to req.str("capturedAt"),
        "status" to (prior?.s("status") ?: "pending"), "sig" to sig, "uploadExpiresAt" to st.now().plus(Duration.ofSeconds(900)).toString())
    st.media[id] = m
    st.idem["media/${req.guardId}/$clientMediaId"] = id
    return ok(obj("mediaId" to id, "status" to m.s("status"), "uploadUrl" to "${req.base}/v1/media/$id/upload?sig=$sig", "uploadExpiresIn" to 900), 201)
}
