// Stand-in for the app's REST server, threads and live channel: thread inbox, messages (send,
// search, read, react, edit, delete, hide, forward), thread media, typing, the events ticket and
// SSE stream, calls (start, answer, signal, end, live call, ICE servers), and the assistant
// (rule-based turns and proposals built from the request and the duty state; no AI).
package stubserver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Duration

private val MESSAGE_KINDS = setOf("text", "quick", "photo", "audio", "document", "location")

/** The thread named by kind/subject as this account sees it: guard/me = its own Central thread, unit/{unitId}. */
private fun thread(st: State, req: Req): JsonObject {
    val kind = req.p("kind"); val subject = req.p("subject")
    val t = when {
        kind == "guard" && subject == "me" -> st.threads["thr-guard-${req.guardId}"]
        kind == "unit" -> st.threads["thr-unit-$subject"]
        else -> null
    } ?: throw ApiError(404, "thread_not_found", "no thread $kind/$subject")
    if (t.s("siteId") !in st.siteIdsOf(req.guardId)) throw ApiError(403, "forbidden", "thread of another site")
    return t
}

private fun threadOut(t: JsonObject) = t.without("owner")

private fun messageOut(m: JsonObject, viewer: String): JsonObject {
    val by = m.o("reactionsBy").orEmpty().mapValues { it.value.jsonPrimitive.content }
    val reactions = by.values.groupingBy { it }.eachCount().entries.sortedBy { it.key }.map { (emoji, n) ->
        obj("emoji" to emoji, "count" to n, "mine" to (by[viewer] == emoji))
    }
    return m.without("reactionsBy", "authorId", "dutySessionId").with("reactions" to reactions)
}

/** Bumps the thread's rev and stores the changed thread and message; returns both. */
private fun touch(st: State, t: JsonObject, m: JsonObject?, vararg threadFields: Pair<String, Any?>): Pair<JsonObject, JsonObject?> {
    val rev = (t.l("rev") ?: 0) + 1
    val t2 = t.with("rev" to rev, *threadFields)
    st.threads[t.s("id")!!] = t2
    val m2 = m?.with("rev" to rev)?.also { st.messages[it.s("id")!!] = it }
    return t2 to m2
}

private fun signal(st: State, t: JsonObject, event: String, seq: Long? = null) =
    st.events.publish(t.s("owner"), event, obj("kind" to t.s("kind"), "subject" to t.s("subject"), "seq" to seq))

internal fun addMessage(st: State, t: JsonObject, from: String, authorId: String?, authorName: String, fields: JsonObject): JsonObject {
    val seq = (t.l("lastSeq") ?: 0) + 1
    val now = st.nowIso()
    val m = obj("id" to st.newId("msg"), "threadId" to t.s("id"), "seq" to seq, "from" to from, "authorName" to authorName,
        "authorId" to authorId, "createdAt" to now, "capturedAt" to now).with(*fields.map { it.key to it.value }.toTypedArray())
    val cursorSide = if (from == "guard") "guard" else "peer"
    val cursor = (t.o(cursorSide) ?: obj()).with("deliveredSeq" to seq, "readSeq" to seq, "readAt" to now, "readByName" to authorName)
    val (t2, m2) = touch(st, t, m, "lastSeq" to seq, "lastMessageAt" to now, cursorSide to cursor)
    signal(st, t2, "thread.message", seq)
    return m2!!
}

internal fun postPeerMessage(st: State, kind: String, subject: String, body: String, guardId: String): JsonObject {
    val t = st.threads[if (kind == "guard") "thr-guard-$guardId" else "thr-unit-$subject"] ?: throw ApiError(404, "thread_not_found", "no thread")
    val name = if (kind == "guard") "Central" else (t.s("label") ?: "Residente")
    return addMessage(st, t, "peer", null, name, obj("kind" to "text", "body" to body))
}

private fun findMessage(st: State, t: JsonObject, ref: String): JsonObject =
    st.messages[ref]?.takeIf { it.s("threadId") == t.s("id") }
        ?: ref.toLongOrNull()?.let { seq -> st.messages.values.firstOrNull { it.s("threadId") == t.s("id") && it.l("seq") == seq } }
        ?: throw ApiError(404, "message_not_found", "no message $ref")

internal fun callOut(c: JsonObject) = obj("id" to c.s("id"), "mode" to c.s("mode"), "state" to c.s("state"),
    "callerSide" to c.s("callerSide"), "callerName" to c.s("callerName"), "endReason" to c.s("endReason"))

private fun callEvent(st: State, c: JsonObject) = st.events.publish(c.s("guardId"), "call.state", obj("callId" to c.s("id"),
    "fromGuard" to (c.s("callerSide") == "guard"), "mode" to c.s("mode"), "state" to c.s("state"), "fromName" to c.s("callerName"),
    "endReason" to c.s("endReason")))

internal fun startCall(st: State, guardId: String, mode: String, side: String): JsonObject {
    if (mode !in setOf("voice", "video")) throw ApiError(400, "invalid_mode", "mode is voice or video")
    st.calls.values.lastOrNull { it.s("guardId") == guardId && it.s("state") != "ended" }?.let { throw ApiError(409, "call_busy", "call ${it.s("id")} is live") }
    val id = st.newId("call")
    val c = obj("id" to id, "guardId" to guardId, "mode" to mode, "state" to "ringing", "callerSide" to side,
        "callerName" to if (side == "guard") st.guardName(guardId) else "Central", "startedAt" to st.nowIso())
    st.calls[id] = c
    callEvent(st, c)
    return c
}

internal fun setCallState(st: State, callId: String, state: String, endReason: String?): JsonObject {
    val c = st.calls.getValue(callId).with("state" to state, "endReason" to endReason, "${state}At" to st.nowIso())
    st.calls[callId] = c
    callEvent(st, c)
    return c
}

internal fun Router.threadRoutes(st: State) {
    get("/v1/threads") { req ->
        val mine = st.siteIdsOf(req.guardId)
        val list = st.threads.values.filter { t ->
            t.s("siteId") in mine && (t.s("kind") == "unit" || t.s("owner") == req.guardId)
        }.sortedByDescending { it.s("lastMessageAt") ?: "" }
        ok(obj("threads" to list.map(::threadOut), "unreadThreads" to list.count { (it.l("lastSeq") ?: 0) > (it.o("guard")?.l("readSeq") ?: 0) }))
    }

    // calls live under the Central thread; registered before the generic thread routes
    post("/v1/threads/{kind}/{subject}/calls") { req ->
        if (req.p("kind") != "guard" || req.p("subject") != "me") throw ApiError(404, "not_found", "calls are on guard/me")
        ok(obj("call" to callOut(startCall(st, req.guardId, req.need("mode"), "guard"))), 201)
    }
    get("/v1/threads/{kind}/{subject}/calls/live") { req ->
        if (req.p("kind") != "guard" || req.p("subject") != "me") throw ApiError(404, "not_found", "calls are on guard/me")
        ok(obj("call" to st.calls.values.lastOrNull { it.s("guardId") == req.guardId && it.s("state") != "ended" }?.let(::callOut)))
    }

    get("/v1/threads/{kind}/{subject}/messages") { req ->
        var t = thread(st, req)
        val q = req.query["q"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val afterRev = req.query["afterRev"]?.toLongOrNull()
        val before = req.query["before"]?.toLongOrNull()
        val limit = req.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val all = st.messages.values.filter { m ->
            m.s("threadId") == t.s("id") && "${req.guardId}/${m.s("id")}" !in st.hidden &&
                (q == null || (m.b("deleted") != true && m.s("body").orEmpty().lowercase().contains(q))) &&
                (afterRev == null || (m.l("rev") ?: 0) > afterRev) && (before == null || m.l("seq")!! < before)
        }.sortedBy { it.l("seq") }
        val page = if (afterRev != null) all.take(limit) else all.takeLast(limit)
        val last = t.l("lastSeq") ?: 0
        if ((t.o("guard")?.l("deliveredSeq") ?: 0) < last) {
            t = t.with("guard" to (t.o("guard") ?: obj()).with("deliveredSeq" to last))
            st.threads[t.s("id")!!] = t
        }
        ok(obj("thread" to threadOut(t), "messages" to page.map { messageOut(it, req.guardId) }, "mySide" to "guard"))
    }

    post("/v1/threads/{kind}/{subject}/messages") { req ->
        val t = thread(st, req)
        val cmid = req.need("clientMessageId")
        st.messages.values.firstOrNull { it.s("threadId") == t.s("id") && it.s("clientMessageId") == cmid }?.let {
            return@post ok(obj("message" to messageOut(it, req.guardId), "thread" to threadOut(t)), 200)
        }
        val kind = req.need("kind")
        if (kind !in MESSAGE_KINDS) throw ApiError(400, "invalid_kind", "kind is one of $MESSAGE_KINDS")
        val body = req.str("body")?.trim()
        when (kind) {
            "text" -> if (body.isNullOrEmpty() || body.length > 4000) throw ApiError(400, "invalid_body", "text needs a body of 1..4000 characters")
            "quick" -> if (req.str("quick").isNullOrBlank() && body.isNullOrEmpty()) throw ApiError(400, "missing_field", "quick is required")
            "location" -> if (req.dbl("lat") == null || req.dbl("lng") == null) throw ApiError(400, "missing_field", "lat and lng are required")
            else -> { val mid = req.need("mediaId"); if (st.media[mid] == null) throw ApiError(400, "media_not_found", "no media $mid") }
        }
        val reply = req.body.l("replyToSeq")?.let { findMessage(st, t, it.toString()) }
        val m = addMessage(st, t, "guard", req.guardId, st.guardName(req.guardId), obj(
            "kind" to kind, "body" to (body ?: ""), "quick" to req.str("quick"), "mediaId" to req.str("mediaId"),
            "capturedAt" to (req.str("capturedAt") ?: st.nowIso()), "clientMessageId" to cmid, "dutySessionId" to req.str("dutySessionId"),
            "replyTo" to reply?.let { obj("seq" to it.l("seq"), "from" to it.s("from"), "authorName" to it.s("authorName"),
                "kind" to it.s("kind"), "preview" to it.s("body")?.take(80)) },
            "durationMs" to req.body.l("durationMs"), "waveform" to req.str("waveform"), "fileName" to req.str("fileName"),
            "location" to if (kind == "location") obj("lat" to req.dbl("lat"), "lng" to req.dbl("lng"), "accuracyM" to req.dbl("accuracyM")) else null))
        ok(obj("message" to messageOut(m, req.guardId), "thread" to threadOut(st.threads.getValue(t.s("id")!!))), 201)
    }

    post("/v1/threads/{kind}/{subject}/typing") { req ->
        signal(st, thread(st, req), "thread.typing")
        noContent()
    }

    post("/v1/threads/{kind}/{subject}/read") { req ->
        val t = thread(st, req)
        val want = req.body.l("readSeq") ?: throw ApiError(400, "missing_field", "readSeq is required")
        val g = t.o("guard") ?: obj()
        val seq = want.coerceIn(g.l("readSeq") ?: 0, t.l("lastSeq") ?: 0)
        val (t2, _) = touch(st, t, null, "guard" to g.with("readSeq" to seq, "deliveredSeq" to maxOf(seq, g.l("deliveredSeq") ?: 0),
            "readAt" to st.nowIso(), "readByName" to st.guardName(req.guardId)))
        signal(st, t2, "thread.read", seq)
        ok(obj("thread" to threadOut(t2)))
    }

    put("/v1/threads/{kind}/{subject}/messages/{ref}/reaction") { req ->
        val t = thread(st, req)
        val m = findMessage(st, t, req.p("ref"))
        if (m.b("deleted") == true) throw ApiError(409, "message_deleted", "the message was deleted")
        val by = m.o("reactionsBy").orEmpty().toMutableMap()
        val emoji = req.str("emoji")?.takeIf { it.isNotBlank() }
        if (emoji == null) by.remove(req.guardId) else by[req.guardId] = toJson(emoji)
        changed(st, t, m.with("reactionsBy" to JsonObject(by)), req.guardId)
    }

    patch("/v1/threads/{kind}/{subject}/messages/{ref}") { req ->
        val t = thread(st, req)
        val m = ownMessage(st, t, req)
        if (m.s("kind") != "text") throw ApiError(409, "not_editable", "only text messages are edited")
        val body = req.need("body").trim()
        changed(st, t, m.with("body" to body, "editedAt" to st.nowIso()), req.guardId)
    }

    delete("/v1/threads/{kind}/{subject}/messages/{ref}") { req ->
        val t = thread(st, req)
        val m = ownMessage(st, t, req)
        changed(st, t, m.with("deleted" to true, "body" to "", "mediaId" to null, "quick" to null, "location" to null), req.guardId)
    }

    post("/v1/threads/{kind}/{subject}/messages/{ref}/hide") { req ->
        val m = findMessage(st, thread(st, req), req.p("ref"))
        st.hidden += "${req.guardId}/${m.s("id")}"
        noContent()
    }

    post("/v1/threads/{kind}/{subject}/forward") { req ->
        val t = thread(st, req)
        val cmid = req.need("clientMessageId")
        st.messages.values.firstOrNull { it.s("threadId") == t.s("id") && it.s("clientMessageId") == cmid }?.let {
            return@post ok(obj("message" to messageOut(it, req.guardId), "thread" to threadOut(t)), 200)
        }
        val from = req.body.o("from") ?: throw ApiError(400, "missing_field", "from is required")
        val srcReq = Req("GET", req.path, emptyMap(), req.headers, ByteArray(0), req.base).also {
            it.guardId = req.guardId
            it.params = mapOf("kind" to (from.s("kind") ?: ""), "subject" to (from.s("subject") ?: ""))
        }
        val src = findMessage(st, thread(st, srcReq), from.l("seq")?.toString() ?: throw ApiError(400, "missing_field", "from.seq is required"))
        if (src.b("deleted") == true) throw ApiError(409, "message_deleted", "the message was deleted")
        val m = addMessage(st, t, "guard", req.guardId, st.guardName(req.guardId), src.without(
            "id", "threadId", "seq", "from", "authorName", "authorId", "createdAt", "rev", "reactionsBy", "replyTo", "editedAt", "deleted"
        ).with("clientMessageId" to cmid, "capturedAt" to (req.str("capturedAt") ?: st.nowIso()), "forwarded" to true,
            "dutySessionId" to req.str("dutySessionId")))
        ok(obj("message" to messageOut(m, req.guardId), "thread" to threadOut(st.threads.getValue(t.s("id")!!))), 201)
    }

    post("/v1/threads/{kind}/{subject}/media") { req -> registerMedia(st, req, thread(st, req).s("id")) }

    get("/v1/threads/{kind}/{subject}/media/{mediaId}/content") { req ->
        val t = thread(st, req)
        val id = req.p("mediaId")
        val m = st.media[id]?.takeIf { it.s("status") == "stored" } ?: throw ApiError(404, "media_not_found", "no stored media $id")
        if (m.s("threadId") != t.s("id") && st.messages.values.none { it.s("threadId") == t.s("id") && it.s("mediaId") == id })
            throw ApiError(404, "media_not_found", "media $id is not in this thread")
        Resp.Bytes(200, st.mediaBytes.getValue(id), m.s("contentType")!!)
    }

    // ---- live events ----
    post("/v1/events/ticket") { req ->
        val now = st.now()
        st.tickets.entries.removeIf { it.value.second.isBefore(now) }
        val ticket = st.secret()
        val exp = now.plus(StubServer.TICKET_TTL)
        st.tickets[ticket] = req.guardId to exp
        ok(obj("ticket" to ticket, "expiresAt" to exp.toString()))
    }

    get("/v1/events/stream", auth = false) { req ->
        val t = req.header("X-Events-Ticket") ?: req.query["ticket"]
        val entry = t?.let { st.tickets.remove(it) }
        if (entry == null || entry.second.isBefore(st.now())) throw ApiError(401, "invalid_ticket", "missing, used or expired events ticket")
        if (entry.first !in st.tokens.values) throw ApiError(401, "unauthorized", "the account signed out")
        StubServer.Stream(entry.first)
    }

    // ---- calls ----
    get("/v1/calls/ice") { _ -> ok(obj("iceServers" to st.iceServers)) }

    post("/v1/calls/{id}/answer") { req ->
        val c = ownCall(st, req)
        if (c.s("state") != "ringing" || c.s("callerSide") != "peer") throw ApiError(409, "call_not_ringing", "only a ringing call from Central is answered (call is ${c.s("state")}, from ${c.s("callerSide")})")
        ok(obj("call" to callOut(setCallState(st, c.s("id")!!, "active", null))))
    }

    post("/v1/calls/{id}/signal") { req ->
        val c = ownCall(st, req)
        val type = req.need("type")
        if (type !in setOf("offer", "answer", "ice")) throw ApiError(400, "invalid_signal", "type is offer, answer or ice")
        if (c.s("state") == "ended") throw ApiError(409, "call_ended", "the call has ended")
        st.callSignals += obj("callId" to c.s("id"), "fromGuard" to true, "signal" to type, "data" to req.body["data"], "at" to st.nowIso())
        noContent()
    }

    post("/v1/calls/{id}/end") { req ->
        val c = ownCall(st, req)
        if (c.s("state") == "ended") return@post ok(obj("call" to callOut(c)))
        val reason = when { req.body.b("failed") == true -> "failed"; c.s("state") == "ringing" -> "cancelled"; else -> "hangup" }
        ok(obj("call" to callOut(setCallState(st, c.s("id")!!, "ended", reason))))
    }

    // ---- assistant ----
    get("/v1/agent/me") { _ -> ok(st.agentMe) }

    post("/v1/agent/turns") { req ->
        val clientTurnId = req.need("clientTurnId")
        st.idem["turn/${req.guardId}/$clientTurnId"]?.let { id ->
            val t = st.turns.getValue(id)
            return@post ok(obj("conversationId" to t.s("conversationId"), "turnId" to id, "seq" to t.i("seq")), 202)
        }
        val input = req.body.o("input") ?: throw ApiError(400, "missing_field", "input is required")
        val conv = req.str("conversationId")?.takeIf { it.isNotBlank() } ?: st.newId("conv")
        val seq = st.turns.values.count { it.s("conversationId") == conv }
        val id = st.newId("turn")
        st.turns[id] = runTurn(st, req.guardId, id, input).with("conversationId" to conv, "seq" to seq, "guardId" to req.guardId)
        st.idem["turn/${req.guardId}/$clientTurnId"] = id
        ok(obj("conversationId" to conv, "turnId" to id, "seq" to seq), 202)
    }

    get("/v1/agent/turns/{id}") { req ->
        val t = st.turns[req.p("id")]?.takeIf { it.s("guardId") == req.guardId } ?: throw ApiError(404, "turn_not_found", "no turn")
        ok(t.without("conversationId", "seq", "guardId").with("proposals" to t.a("proposals").orEmpty().map { p ->
            proposalOut(st.proposals.getValue((p as JsonObject).s("id")!!))
        }))
    }

    post("/v1/agent/proposals/{id}/confirm") { req ->
        val p = st.proposals[req.p("id")]?.takeIf { it.s("guardId") == req.guardId } ?: throw ApiError(404, "proposal_not_found", "no proposal")
        if (p.s("status") == "applied") return@post ok(proposalOut(p))
        if (parseInstant(p.s("createdAt"))!!.plus(Duration.ofMinutes(30)).isBefore(st.now())) throw ApiError(409, "proposal_expired", "drafts last 30 minutes")
        val patch = req.body.o("patch").orEmpty()
        val allowed = p.a("patchFields").orEmpty().map { it.jsonPrimitive.content }
        patch.keys.firstOrNull { it !in allowed }?.let { throw ApiError(400, "field_not_patchable", it) }
        val fields = p.o("preview")!!.o("fields")!!.with(*patch.map { it.key to it.value }.toTypedArray())
        val session = st.sessionOf(req.guardId, p.s("sessionId"))
        val siteId = session?.s("siteId") ?: st.siteIdsOf(req.guardId).first()
        val e = createLogbookEntry(st, req.guardId, siteId, session?.s("id"), fields.s("entryType") ?: "novedad",
            fields.s("title") ?: "Novedad", fields.s("body")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "invalid_body", "body is empty"),
            null, emptyList(), null)
        val out = p.with("status" to "applied", "preview" to obj("fields" to fields), "logbookEntryId" to e.s("id"))
        st.proposals[p.s("id")!!] = out
        ok(proposalOut(out))
    }
}

private fun changed(st: State, t: JsonObject, m: JsonObject, viewer: String): Resp {
    val (t2, m2) = touch(st, t, m)
    signal(st, t2, "thread.changed", m2!!.l("seq"))
    return ok(obj("message" to messageOut(m2, viewer), "thread" to threadOut(t2)))
}

private fun ownMessage(st: State, t: JsonObject, req: Req): JsonObject {
    val m = findMessage(st, t, req.p("ref"))
    if (m.s("authorId") != req.guardId) throw ApiError(403, "not_author", "only the author changes a message")
    if (m.b("deleted") == true) throw ApiError(409, "message_deleted", "the message was deleted")
    return m
}

private fun ownCall(st: State, req: Req): JsonObject =
    st.calls[req.p("id")]?.takeIf { it.s("guardId") == req.guardId } ?: throw ApiError(404, "call_not_found", "no call ${req.p("id")}")

private fun proposalOut(p: JsonObject) = obj("id" to p.s("id"), "kind" to p.s("kind"), "status" to p.s("status"),
    "preview" to p.o("preview"), "patchFields" to p.a("patchFields"), "logbookEntryId" to p.s("logbookEntryId"))

/** Rule-based answer: a logbook draft from the note, or a summary of the current duty session. */
private fun runTurn(st: State, guardId: String, turnId: String, input: JsonObject): JsonObject {
    val action = input.s("action")
    val note = input.o("args")?.s("note")?.trim()?.takeIf { it.isNotEmpty() }
    val session = st.activeSession(guardId)
    val events = session?.let { darEvents(st, it.s("id")!!) }.orEmpty()
    fun text(v: String) = listOf(obj("t" to "text", "v" to v))
    return when (action) {
        "draft_logbook" -> {
            val time = st.now().atZone(Seed.ZONE).toLocalTime().toString().take(5)
            val body = if (note != null) "A las $time, ${note.replaceFirstChar { it.lowercase() }.trimEnd('.')}." else
                events.lastOrNull { it.s("type") != "clock_in" }?.let { "A las $time, sin novedades adicionales. Último registro: ${it.s("summary")}." }
                    ?: "A las $time, sin novedades en el turno."
            val title = note?.split(Regex("\\s+"))?.take(6)?.joinToString(" ")?.replaceFirstChar { it.uppercase() } ?: "Novedad del turno"
            val pid = st.newId("prop")
            st.proposals[pid] = obj("id" to pid, "guardId" to guardId, "turnId" to turnId, "sessionId" to session?.s("id"),
                "kind" to "logbook_entry", "status" to "pending", "createdAt" to st.nowIso(),
                "preview" to obj("fields" to obj("entryType" to "novedad", "title" to title, "body" to body)), "patchFields" to listOf("body"))
            obj("turnId" to turnId, "status" to "done", "segments" to text("Preparé un borrador de novedad; revísalo antes de guardar."),
                "refs" to obj(), "proposals" to listOf(obj("id" to pid)))
        }
        "shift_summary" -> {
            val v = if (session == null) "No tienes un turno activo." else buildString {
                append("Turno desde ${session.s("clockInAt")}: ${events.size} registros.")
                events.groupingBy { it.s("type") }.eachCount().forEach { (k, n) -> append(" $k: $n.") }
            }
            obj("turnId" to turnId, "status" to "done", "segments" to text(v), "refs" to obj(), "proposals" to emptyList<Any>())
        }
        else -> obj("turnId" to turnId, "status" to "failed", "segments" to emptyList<Any>(), "refs" to obj(),
            "proposals" to emptyList<Any>(), "error" to "unknown_action")
    }
}
