// Stand-in for the app's REST server, auth and duty: sign-in, auth/me, logout, sites, shifts,
// clock-in (geofence, clock-in window, face check and enrolment, override requests) and clock-out,
// tasks, DAR report and CSV, shift-note draft, heartbeat, push token, positions batch, post orders,
// credentials, notices, help (with a placeholder video).
package stubserver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.sqrt

internal fun parseInstant(s: String?): Instant? =
    s?.let { runCatching { Instant.parse(it) }.recoverCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull() }

internal fun Router.dutyRoutes(st: State, server: StubServer) {
    val failedLogins = HashMap<String, ArrayList<Instant>>()

    post("/v1/auth/token", auth = false) { req ->
        val email = req.need("email").trim().lowercase()
        val password = req.need("password")
        val now = st.now()
        val fails = failedLogins.getOrPut(email) { ArrayList() }
        fails.removeIf { it.isBefore(now.minus(Duration.ofMinutes(15))) }
        if (fails.size >= 5) {
            val wait = Duration.between(now, fails.first().plus(Duration.ofMinutes(15))).seconds.coerceAtLeast(1)
            return@post ok(errorBody("too_many_attempts", "too many failed sign-ins, wait $wait s"), 429)
                .header("Retry-After", wait.toString())
        }
        val acc = st.accounts.values.firstOrNull { it.s("email") == email && it.s("password") == password }
        if (acc == null) {
            fails += now
            throw ApiError(401, "invalid_credentials", "email or password is wrong", attemptsLeft = 5 - fails.size)
        }
        fails.clear()
        val token = st.secret()
        st.tokens[token] = acc.s("id")!!
        ok(obj("accessToken" to token, "tokenType" to "Bearer", "expiresIn" to 12 * 3600, "role" to acc.s("role"),
            "userId" to acc.s("id"), "subjectId" to acc.s("id"), "displayName" to acc.s("displayName"),
            "email" to acc.s("email"), "siteIds" to acc["siteIds"]))
    }

    get("/v1/auth/me") { req ->
        val acc = st.account(req.guardId)
        ok(obj("userId" to acc.s("id"), "role" to acc.s("role"), "displayName" to acc.s("displayName"), "siteIds" to acc["siteIds"],
            "facePolicy" to acc["facePolicy"], "face" to acc["face"]))
    }

    post("/v1/auth/logout") { req ->
        st.tokens.remove(req.header("Authorization")!!.substringAfter(' ').trim())
        noContent()
    }

    get("/v1/sites") { _ -> ok(obj("sites" to st.sites.values.toList())) }

    get("/v1/me/shifts") { req ->
        ok(obj("shifts" to st.shifts.values.filter { it.s("guardId") == req.guardId }.sortedBy { it.s("startsAt") }
            .map { it.without("guardId") }))
    }

    get("/v1/me/credentials") { req ->
        val list = st.credentials.values.filter { it.s("guardId") == req.guardId }.map { it.without("guardId") }
        ok(obj("credentials" to list, "credential" to list.firstOrNull { it.b("revoked") != true }))
    }

    post("/v1/duty/clock-in") { req -> clockIn(st, server, req) }

    get("/v1/me/override-requests/{id}") { req ->
        var r = st.overrideRequests[req.p("id")]?.takeIf { it.s("guardId") == req.guardId }
            ?: throw ApiError(404, "override_not_found", "no override request ${req.p("id")}")
        if (r.s("status") == "pending" && server.autoApproveOverrides) {
            r = r.with("status" to "approved", "reviewNote" to "aprobado por central", "reviewedBy" to "sup-1", "reviewedAt" to st.nowIso())
            st.overrideRequests[r.s("id")!!] = r
        }
        ok(obj("request" to obj("id" to r.s("id"), "status" to r.s("status"), "kind" to r.s("kind"), "reviewNote" to r.s("reviewNote"))))
    }

    post("/v1/duty/clock-out") { req ->
        val id = req.str("sessionId") ?: req.str("shiftSessionId") ?: throw ApiError(400, "missing_field", "sessionId is required")
        val s = st.sessions[id]?.takeIf { it.s("guardId") == req.guardId && it.b("active") == true }
            ?: throw ApiError(404, "session_not_found_or_inactive", "no active duty session $id")
        val at = st.nowIso()
        st.sessions[id] = s.with("active" to false, "clockOutAt" to at, "clockOutSource" to "app",
            "clockOutClaimedAt" to (req.str("capturedAt") ?: req.str("clientCapturedAt")))
        st.dutyEvent(id, "clock_out", "Salida de turno")
        ok(obj("ok" to true, "sessionId" to id, "clockOutAt" to at))
    }

    get("/v1/duty/{id}/tasks") { req ->
        val s = ownSession(st, req)
        ok(obj("tasks" to st.tasks.values.filter { it.s("sessionId") == s.s("id") }.map { it.without("sessionId") }))
    }

    post("/v1/duty/{id}/tasks/{taskInstanceId}/complete") { req ->
        val s = ownSession(st, req)
        val t = st.tasks[req.p("taskInstanceId")]?.takeIf { it.s("sessionId") == s.s("id") }
            ?: throw ApiError(404, "task_not_found", "no task ${req.p("taskInstanceId")} in this session")
        val done = if (t.s("status") == "completed") t else t.with("status" to "completed", "completedAt" to st.nowIso(),
            "completedBy" to req.guardId, "photoUri" to req.str("photoUri"), "clientEventId" to req.need("clientEventId"))
            .also { st.tasks[it.s("id")!!] = it; st.dutyEvent(s.s("id"), "task", "Tarea completada: ${t.s("title")}") }
        ok(obj("ok" to true, "id" to done.s("id"), "status" to "completed", "completedAt" to done.s("completedAt"),
            "completedBy" to done.s("completedBy"), "photoUri" to done.s("photoUri")))
    }

    get("/v1/duty/{id}/dar") { req -> ok(darReport(st, ownSession(st, req), req.base)) }

    get("/v1/duty/{id}/dar.csv") { req ->
        val s = ownSession(st, req)
        val rows = listOf("at,type,summary,lat,lng") + darEvents(st, s.s("id")!!).map { e ->
            listOf(e.s("at"), e.s("type"), e.s("summary"), e.s("lat"), e.s("lng"))
                .joinToString(",") { v -> v?.let { "\"" + it.replace("\"", "\"\"") + "\"" } ?: "" }
        }
        Resp.Bytes(200, (rows.joinToString("\r\n") + "\r\n").encodeToByteArray(), "text/csv; charset=utf-8")
            .header("Content-Disposition", "attachment; filename=\"dar-${s.s("id")}.csv\"")
    }

    post("/v1/duty/{id}/novedad-draft") { req ->
        val s = ownSession(st, req)
        val events = darEvents(st, s.s("id")!!)
        val draft = buildString {
            append("Turno en ${st.sites[s.s("siteId")]?.s("name")} desde ${s.s("clockInAt")}")
            s.s("clockOutAt")?.let { append(" hasta $it") }
            append(".\n")
            if (events.size <= 1) append("Sin novedades registradas.\n")
            events.filter { it.s("type") != "clock_in" }.forEach { append("- ${it.s("at")}: ${it.s("summary")}\n") }
        }.trim()
        ok(obj("status" to "generado", "draft" to draft))
    }

    post("/v1/devices/heartbeat") { req ->
        val b = req.body
        val deviceId = req.need("deviceId")
        val valid = listOf("siteId", "appVersion", "model", "gpsState").all { !b.s(it).isNullOrBlank() } &&
            (b.i("batteryPct") ?: -1) in 0..100 && (b.l("discardedPoints") ?: 0) >= 0
        if (!valid) throw ApiError(400, "invalid_heartbeat", "deviceId, siteId, appVersion, model, batteryPct 0..100, gpsState are required")
        if ((b.a("backlog")?.size ?: 0) > 240) throw ApiError(413, "backlog_too_large", "at most 240 earlier heartbeats")
        val at = st.nowIso()
        st.devices[deviceId] = b.with("guardId" to req.guardId, "receivedAt" to at)
        ok(obj("ok" to true, "deviceId" to deviceId, "receivedAt" to at), 201)
    }

    put("/v1/devices/{deviceId}/push-token") { req ->
        val token = req.need("token")
        val receipt = st.newId("ptk")
        st.pushTokens[req.p("deviceId")] = obj("deviceId" to req.p("deviceId"), "guardId" to req.guardId, "token" to token,
            "receipt" to receipt, "at" to st.nowIso())
        ok(obj("ok" to true, "deviceId" to req.p("deviceId"), "receipt" to receipt))
    }

    post("/v1/positions/batch") { req ->
        val sessionId = req.need("sessionId")
        val points = req.body.a("points") ?: req.body.a("positions") ?: throw ApiError(400, "missing_field", "points is required")
        if (points.size > 500) throw ApiError(413, "batch_too_large", "at most 500 points")
        val s = st.sessions[sessionId] ?: throw ApiError(404, "session_not_found", "no duty session $sessionId")
        if (s.s("guardId") != req.guardId) throw ApiError(403, "session_not_owned", "session belongs to another guard")
        val seen = st.positions.getOrPut(sessionId) { LinkedHashMap() }
        var accepted = 0; var dup = 0
        val rejected = ArrayList<JsonObject>()
        points.forEachIndexed { i, el ->
            val p = el as? JsonObject
            val seq = p?.l("seq"); val lat = p?.d("lat"); val lng = p?.d("lng")
            when {
                p == null || seq == null || lat == null || lng == null || parseInstant(p.s("recordedAt")) == null ->
                    rejected += obj("index" to i, "seq" to seq, "reason" to "invalid_point")
                lat !in -90.0..90.0 || lng !in -180.0..180.0 -> rejected += obj("index" to i, "seq" to seq, "reason" to "out_of_range")
                (p.s("provider")?.length ?: 0) > 32 -> rejected += obj("index" to i, "seq" to seq, "reason" to "provider_too_long")
                seq in seen -> dup++
                else -> { seen[seq] = p; accepted++ }
            }
        }
        ok(obj("accepted" to accepted, "duplicates" to dup, "rejected" to rejected))
    }

    get("/v1/sites/{siteId}/post-orders/current") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        val po = st.postOrders.values.filter { it.s("siteId") == req.p("siteId") }.maxByOrNull { it.i("version") ?: 0 }
            ?: throw ApiError(404, "post_order_not_found", "no post order published for this site")
        val ack = st.postOrderAcks.lastOrNull { it.s("orderId") == po.s("id") && it.i("version") == po.i("version") && it.s("guardId") == req.guardId }
        ok(po.with("guardId" to req.guardId, "acked" to (ack != null), "ackedAt" to ack?.s("ackedAt"), "ackedSessionId" to ack?.s("sessionId")))
    }

    post("/v1/post-orders/{orderId}/ack") { req ->
        val po = st.postOrders[req.p("orderId")] ?: throw ApiError(404, "post_order_not_found", "no post order ${req.p("orderId")}")
        st.siteFor(req.guardId, po.s("siteId")!!)
        val prior = st.postOrderAcks.lastOrNull { it.s("orderId") == po.s("id") && it.i("version") == po.i("version") && it.s("guardId") == req.guardId }
        val ack = prior ?: run {
            val sessionId = req.str("sessionId") ?: req.str("dutySessionId") ?: st.activeSession(req.guardId)?.s("id")
            val at = req.str("capturedAt")?.takeIf { parseInstant(it) != null } ?: st.nowIso()
            obj("orderId" to po.s("id"), "version" to po.i("version"), "title" to po.s("title"), "guardId" to req.guardId,
                "sessionId" to sessionId, "ackedAt" to at).also {
                st.postOrderAcks += it
                st.dutyEvent(sessionId, "post_order_ack", "Consigna leída: ${po.s("title")} v${po.i("version")}")
            }
        }
        ok(obj("ok" to true, "orderId" to ack.s("orderId"), "title" to ack.s("title"), "version" to ack.i("version"),
            "guardId" to req.guardId, "sessionId" to ack.s("sessionId"), "ackedAt" to ack.s("ackedAt"), "acked" to true), 201)
    }

    get("/v1/sites/{siteId}/notices/current") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        val now = st.now()
        ok(obj("notices" to st.notices.values.filter {
            it.s("siteId") == req.p("siteId") && (parseInstant(it.s("startsAt"))?.isAfter(now) != true) &&
                (parseInstant(it.s("endsAt"))?.isBefore(now) != true)
        }.map { it.without("siteId") }))
    }

    get("/v1/ayuda") { req ->
        fun abs(u: String?) = u?.let { if (it.startsWith("/")) req.base + it else it }
        val items = st.ayudaItems.filter { i ->
            (req.query["rol"] == null || i.s("rol") == req.query["rol"]) && (req.query["modulo"] == null || i.s("modulo") == req.query["modulo"])
        }.map { i -> i.with("manualUrl" to abs(i.s("manualUrl")), "video" to i.o("video")?.let { v -> v.with("url" to abs(v.s("url"))) }) }
        ok(obj("version" to st.ayudaVersion, "items" to items))
    }

    // the manual and the video open in the device's browser, which holds no token
    get("/v1/ayuda/{id}/manual", auth = false) { req ->
        val i = st.ayudaItems.firstOrNull { it.s("id") == req.p("id") } ?: throw ApiError(404, "not_found", "no help item")
        val text = i.s("pregunta") + "\n\n" + i.a("pasos").orEmpty().mapIndexed { n, p -> "${n + 1}. ${p.jsonPrimitive.content}" }.joinToString("\n")
        Resp.Bytes(200, text.encodeToByteArray(), "text/plain; charset=utf-8")
    }

    get("/v1/ayuda/{id}/video", auth = false) { req ->
        val v = st.ayudaItems.firstOrNull { it.s("id") == req.p("id") }?.o("video") ?: throw ApiError(404, "video_unavailable", "no video for this help item")
        Resp.Bytes(200, placeholderVideo(v.i("duracionSegundos") ?: 1), "video/x-msvideo")
    }
}

/** Minutes after the shift start before a clock-in counts as late. */
private const val LATE_GRACE_MIN = 10L

private fun ownSession(st: State, req: Req): JsonObject =
    st.sessions[req.p("id")]?.takeIf { it.s("guardId") == req.guardId }
        ?: throw ApiError(404, "session_not_found", "no duty session ${req.p("id")}")

private fun clockIn(st: State, server: StubServer, req: Req): Resp {
    val siteId = req.need("siteId")
    val lat = req.needDbl("lat")
    val lng = req.needDbl("lng")
    val shiftId = req.need("shiftId")
    val clientEventId = req.need("clientEventId")
    val key = "clockin/${req.guardId}/$clientEventId"
    st.idem[key]?.let { id ->
        st.sessions[id]?.let { return ok(clockInBody(st, it), 200) }
        // the first try made an override request: resent without its id, it is still that request
        if (req.str("overrideRequestId").isNullOrBlank()) return pendingOverride(st.overrideRequests.getValue(id))
    }

    val site = st.siteFor(req.guardId, siteId)
    val shift = st.shifts[shiftId]?.takeIf { it.s("guardId") == req.guardId && it.s("siteId") == siteId }
        ?: throw ApiError(409, "shift_not_assigned", "shift $shiftId is not yours at this site")
    if (shift.s("status") == "cancelled") throw ApiError(409, "shift_cancelled", "the shift was cancelled")
    val now = st.now()
    if (now.isAfter(parseInstant(shift.s("endsAt")))) throw ApiError(409, "shift_ended", "the shift has ended")
    st.sessions.values.lastOrNull { it.s("shiftId") == shiftId && it.s("guardId") == req.guardId }?.let {
        if (it.b("active") == true) return ok(clockInBody(st, it), 200)
        throw ApiError(409, "session_inactive", "this shift's duty session was already closed")
    }
    st.activeSession(req.guardId)?.let { throw ApiError(409, "already_on_duty", "close duty session ${it.s("id")} first") }

    var override: JsonObject? = null
    req.str("overrideRequestId")?.takeIf { it.isNotBlank() }?.let { rid ->
        val r = st.overrideRequests[rid]?.takeIf { it.s("guardId") == req.guardId }
            ?: throw ApiError(404, "override_not_found", "no override request $rid")
        when (r.s("status")) {
            "approved" -> override = r
            "pending" -> return pendingOverride(r)
            "rejected" -> throw ApiError(409, "override_rejected", r.s("reviewNote"))
            "consumed" -> throw ApiError(409, "override_consumed", "override request already used")
            else -> throw ApiError(409, "override_superseded", "override request no longer valid")
        }
    }

    if (override == null) {
        val opens = parseInstant(shift.s("clockInOpensAt"))!!
        val closes = parseInstant(shift.s("clockInClosesAt"))!!
        val fence = site.o("geofence")!!
        val dist = distanceM(fence.d("lat")!!, fence.d("lng")!!, lat, lng)
        val faceAsked = st.account(req.guardId).o("facePolicy") != null
        val problem = when {
            now.isBefore(opens) || now.isAfter(closes) -> Triple(409, "outside_clock_in_window", "clock-in opens $opens and closes $closes")
            dist > fence.d("radiusM")!! -> Triple(403, "outside_geofence", "%.0f m from the site, radius %.0f m".format(dist, fence.d("radiusM")))
            faceAsked && req.body.o("face") == null && req.str("faceUnavailable") != "liveness_failed" ->
                Triple(403, "face_required", "a face proof is required (${req.str("faceUnavailable") ?: "none sent"})")
            // a face check that saw no live face may be asked past with a reason; without one the face judge refuses it
            faceAsked && req.body.o("face") == null && !req.str("overrideReason").isNullOrBlank() ->
                Triple(403, "face_liveness_failed", "the app saw no live face")
            else -> null
        }
        if (problem != null) {
            val reason = req.str("overrideReason")?.takeIf { it.isNotBlank() } ?: throw ApiError(problem.first, problem.second, problem.third)
            val rid = st.newId("ovr")
            val kind = mapOf("outside_geofence" to "geofence", "face_required" to "face", "face_liveness_failed" to "face").getOrDefault(problem.second, "clock_in_window")
            st.overrideRequests[rid] = obj("id" to rid, "guardId" to req.guardId, "siteId" to siteId, "shiftId" to shiftId,
                "kind" to kind, "reason" to reason,
                "lat" to lat, "lng" to lng, "status" to "pending", "createdAt" to now.toString(), "problem" to problem.second)
            st.idem[key] = rid
            return pendingOverride(st.overrideRequests.getValue(rid))
        }
        if (faceAsked) judgeFace(st, req)
    }

    val id = UUID.randomUUID().toString()
    val minutesLate = Duration.between(parseInstant(shift.s("startsAt")), now).toMinutes().coerceAtLeast(0)
    val ov = override
    if (ov != null) st.overrideRequests[ov.s("id")!!] = ov.with("status" to "consumed", "sessionId" to id)
    val s = obj("id" to id, "guardId" to req.guardId, "siteId" to siteId, "shiftId" to shiftId, "postId" to shift.s("postId"),
        "clockInAt" to now.toString(), "clockInLat" to lat, "clockInLng" to lng, "clockInSource" to "app", "active" to true,
        "late" to (minutesLate > LATE_GRACE_MIN), "minutesLate" to minutesLate.takeIf { it > LATE_GRACE_MIN }, "overrideUsed" to (ov != null),
        "overrideReason" to ov?.s("reason"), "overrideApprovedBy" to ov?.s("reviewedBy")?.let { st.guardName(it) },
        "clientEventId" to clientEventId)
    st.sessions[id] = s
    st.idem[key] = id
    st.dutyEvent(id, "clock_in", "Entrada de turno" + if (ov != null) " (con excepción: ${ov.s("reason")})" else "", lat, lng)
    for (t in st.taskTemplates.filter { it.s("siteId") == siteId }) {
        val tid = st.newId("ti")
        st.tasks[tid] = obj("id" to tid, "taskId" to t.s("taskId"), "siteId" to siteId, "sessionId" to id, "title" to t.s("title"),
            "instructions" to t.s("instructions"), "dueAt" to now.plus(Duration.ofMinutes(t.l("dueAfterMin")!!)).toString(), "status" to "pending")
    }
    // a relief clock-in at the same site closes nobody's session, but the other guard's open session gets a handover
    st.sessions.values.lastOrNull { it.s("siteId") == siteId && it.s("guardId") != req.guardId && it.b("active") == true }?.let {
        st.sessions[it.s("id")!!] = it.with("handover" to obj("reliefGuardId" to req.guardId, "reliefGuardName" to st.guardName(req.guardId), "at" to now.toString()))
    }
    return ok(clockInBody(st, s), 201)
}

/** Face proofs a guard may fail in a row before only a supervisor can let the clock-in through. */
private const val FACE_ATTEMPTS = 3

/**
 * The face check of a guard whose account asks for one: the proof must show a passed gesture and a
 * live passive score, and then either enrols the face (with the consent, when none is enrolled) or
 * must match the enrolled one. Each failure spends an attempt.
 */
private fun judgeFace(st: State, req: Req) {
    val acc = st.account(req.guardId)
    fun refuse(code: String, why: String): Nothing {
        val fails = (acc.i("faceFails") ?: 0) + 1
        st.accounts[acc.s("id")!!] = acc.with("faceFails" to fails)
        throw ApiError(403, code, why, attemptsLeft = (FACE_ATTEMPTS - fails).coerceAtLeast(0))
    }
    val proof = req.body.o("face") ?: refuse("face_liveness_failed", "the app saw no live face")
    val live = proof.o("liveness")
    if (live?.b("gesturePassed") != true || (live.d("passiveScore") ?: 0.0) < 0.5)
        refuse("face_liveness_failed", "gesture ${live?.s("gesture")} passed ${live?.b("gesturePassed")}, passive score ${live?.d("passiveScore")}")
    val print = proof.s("image")?.let { faceprint(it) } ?: throw ApiError(400, "invalid_face_proof", "the proof's image is not a JPEG")
    val enrolled = acc.a("faceprint")?.map { it.jsonPrimitive.content.toDouble() }
    if (enrolled == null) {
        val consent = req.body.o("faceEnroll") ?: throw ApiError(403, "face_not_enrolled", "no face enrolled, and no consent to enrol one")
        st.accounts[acc.s("id")!!] = acc.with("faceprint" to print.toList(), "faceConsent" to consent, "faceFails" to null,
            "face" to obj("status" to "active", "enrolledAt" to st.nowIso()))
        return
    }
    val match = enrolled.indices.sumOf { enrolled[it] * print[it] } / enrolled.size
    if (match < 0.8) refuse("face_mismatch", "the face does not match the enrolled one (%.2f)".format(match))
    st.accounts[acc.s("id")!!] = acc.with("faceFails" to null)
}

/** The aligned crop's centre as a 16×16 grey print, scaled to mean 0 and deviation 1; null if the image doesn't decode. */
private fun faceprint(b64: String): DoubleArray? {
    val img = runCatching { ImageIO.read(Base64.getDecoder().decode(b64).inputStream()) }.getOrNull() ?: return null
    val cells = DoubleArray(256)
    val x0 = img.width / 4; val y0 = img.height / 4; val side = img.width / 2
    for (y in 0 until side) for (x in 0 until side) {
        val p = img.getRGB(x0 + x, y0 + y)
        cells[y * 16 / side * 16 + x * 16 / side] += ((p shr 16 and 0xff) * 299 + (p shr 8 and 0xff) * 587 + (p and 0xff) * 114) / 1000.0
    }
    val mean = cells.average()
    val sd = sqrt(cells.sumOf { (it - mean) * (it - mean) } / cells.size).coerceAtLeast(1e-9)
    return DoubleArray(256) { (cells[it] - mean) / sd }
}

/** 202 with an empty session id: the clock-in waits for the override request [r] to be reviewed. */
private fun pendingOverride(r: JsonObject) = ok(obj("sessionId" to "", "siteId" to r.s("siteId"), "guardId" to r.s("guardId"),
    "shiftId" to r.s("shiftId"), "status" to "pending", "requestId" to r.s("id"),
    "message" to "${r.s("problem")}: override request ${r.s("status")}"), 202)

private fun clockInBody(st: State, s: JsonObject) = obj(
    "id" to s.s("id"), "sessionId" to s.s("id"), "siteId" to s.s("siteId"), "guardId" to s.s("guardId"), "shiftId" to s.s("shiftId"),
    "postId" to s.s("postId"), "clockInAt" to s.s("clockInAt"), "late" to s.b("late"), "minutesLate" to s.l("minutesLate"),
    "active" to s.b("active"), "overrideUsed" to s.b("overrideUsed"), "overrideApprovedBy" to s.s("overrideApprovedBy"),
    "status" to if (s.b("active") == true) "active" else "closed")

internal fun darEvents(st: State, sessionId: String): List<JsonObject> =
    st.dutyEvents.filter { it.s("sessionId") == sessionId }.sortedBy { it.s("at") }.map { it.without("sessionId") }

private fun darReport(st: State, s: JsonObject, base: String): JsonObject {
    val id = s.s("id")!!
    val incidents = st.incidents.values.filter { it.s("dutySessionId") == id }
    val acks = st.postOrderAcks.filter { it.s("sessionId") == id }
        .map { obj("orderId" to it.s("orderId"), "title" to it.s("title"), "ackedAt" to it.s("ackedAt")) }
    val events = darEvents(st, id)
    val counts = mapOf(
        "positionCount" to (st.positions[id]?.size ?: 0),
        "checkpointCount" to st.checkpointEvents.values.count { ev -> st.runs[ev.s("runId")]?.s("dutySessionId") == id },
        "incidentCount" to incidents.count { it.s("kind") != "sos" },
        "sosCount" to incidents.count { it.s("kind") == "sos" },
        "logbookCount" to st.logbook.values.count { it.s("dutySessionId") == id })
    val text = buildString {
        append("Reporte de actividad diaria — ${st.sites[s.s("siteId")]?.s("name")}\n")
        append("Guardia: ${st.guardName(s.s("guardId")!!)}\nEntrada: ${s.s("clockInAt")}\nSalida: ${s.s("clockOutAt") ?: "en turno"}\n")
        counts.forEach { (k, v) -> append("$k: $v\n") }
        events.forEach { append("${it.s("at")}  ${it.s("summary")}\n") }
    }
    return obj("sessionId" to id, "siteId" to s.s("siteId"), "siteName" to st.sites[s.s("siteId")]?.s("name"),
        "guardId" to s.s("guardId"), "clockInAt" to s.s("clockInAt"), "clockOutAt" to s.s("clockOutAt"),
        "active" to (s.b("active") == true), "clockInLat" to s.d("clockInLat"), "clockInLng" to s.d("clockInLng"),
        "overrideReason" to s.s("overrideReason"), "clockInSource" to s.s("clockInSource"), "clockOutSource" to s.s("clockOutSource"),
        "handover" to s.o("handover"), *counts.map { it.key to it.value }.toTypedArray(),
        "postOrderAcks" to acks, "events" to events, "generatedAt" to st.nowIso(), "text" to text.trim(),
        "csvUrl" to "$base/v1/duty/$id/dar.csv")
}

/** A plain grey placeholder video of [seconds] seconds: Motion-JPEG in AVI, one 320×240 frame a second. */
private fun placeholderVideo(seconds: Int): ByteArray {
    val img = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = Color.GRAY; fillRect(0, 0, 320, 240) } }
    val jpeg = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray().let { if (it.size % 2 == 0) it else it + 0.toByte() }
    val n = seconds.coerceAtLeast(1)
    val out = ByteBuffer.allocate(224 + n * (24 + jpeg.size) + 8).order(ByteOrder.LITTLE_ENDIAN)
    fun tag(t: String) = out.put(t.toByteArray(Charsets.US_ASCII))
    fun ints(vararg v: Int) = v.forEach { out.putInt(it) }
    tag("RIFF"); ints(out.capacity() - 8); tag("AVI ")
    tag("LIST"); ints(192); tag("hdrl")
    tag("avih"); ints(56, 1_000_000, jpeg.size, 0, 0x10, n, 0, 1, jpeg.size, 320, 240, 0, 0, 0, 0)
    tag("LIST"); ints(116); tag("strl")
    tag("strh"); ints(56); tag("vids"); tag("MJPG"); ints(0, 0, 0, 1, 1, 0, n, jpeg.size, -1, 0); out.putShort(0).putShort(0).putShort(320).putShort(240)
    tag("strf"); ints(40, 40, 320, 240); out.putShort(1).putShort(24); tag("MJPG"); ints(320 * 240 * 3, 0, 0, 0, 0)
    tag("LIST"); ints(4 + n * (8 + jpeg.size)); tag("movi")
    repeat(n) { tag("00dc"); ints(jpeg.size); out.put(jpeg) }
    tag("idx1"); ints(16 * n)
    repeat(n) { tag("00dc"); ints(0x10, 4 + it * (8 + jpeg.size), jpeg.size) }
    return out.array()
}
