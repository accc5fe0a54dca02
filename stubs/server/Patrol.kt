// Stand-in for the app's REST server, patrol and response: routes, my rounds, patrol runs with
// checkpoint events and completion, incident types, incidents, SOS (details, own status),
// dispatches and their actions.
package stubserver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Duration

internal fun Router.patrolRoutes(st: State) {
    get("/v1/sites/{siteId}/routes") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        ok(obj("routes" to st.routes.values.filter { it.s("siteId") == req.p("siteId") }))
    }

    get("/v1/me/rounds") { req ->
        val mine = st.shifts.values.filter { it.s("guardId") == req.guardId }.mapNotNull { it.s("id") }.toSet()
        val now = st.now()
        ok(obj("rounds" to st.roundSchedules.values.filter { it.s("shiftId") in mine }.sortedBy { it.s("scheduledAt") }.map { r ->
            val run = r.s("runId")?.let { st.runs[it] }
            val status = when {
                run?.s("status") == "completed" -> "completed"
                run != null -> "in_progress"
                parseInstant(r.s("scheduledAt"))!!.plus(Duration.ofHours(2)).isBefore(now) -> "missed"
                else -> "pending"
            }
            r.without("shiftId").with("status" to status, "completedAt" to run?.s("completedAt"))
        }))
    }

    post("/v1/patrols/start") { req ->
        val siteId = req.need("siteId")
        val routeId = req.need("routeId")
        st.siteFor(req.guardId, siteId)
        val route = st.routes[routeId]?.takeIf { it.s("siteId") == siteId } ?: throw ApiError(404, "route_not_found", "no route $routeId at $siteId")
        val clientKey = req.str("clientSessionId") ?: req.str("clientEventId")
        clientKey?.let { k -> st.idem["patrol/${req.guardId}/$k"]?.let { return@post ok(runStart(st.runs.getValue(it)), 200) } }
        val sid = req.str("dutySessionId") ?: req.str("sessionId") ?: req.str("shiftSessionId")
        val session = st.sessionOf(req.guardId, sid)?.takeIf { it.b("active") == true && it.s("siteId") == siteId }
            ?: throw ApiError(409, "duty_session_not_active", "no active duty session at this site")
        val now = st.nowIso()
        val schedule = st.roundSchedules.values.filter { it.s("routeId") == routeId && it.s("shiftId") == session.s("shiftId") && it.s("runId") == null }
            .minByOrNull { it.s("scheduledAt")!! }
        val runId = st.newId("run")
        val run = obj("runId" to runId, "siteId" to siteId, "routeId" to routeId, "status" to "in_progress", "startedAt" to now,
            "guardId" to req.guardId, "dutySessionId" to session.s("id"), "scheduleId" to schedule?.s("scheduleId"),
            "clientSessionId" to clientKey)
        st.runs[runId] = run
        schedule?.let { st.roundSchedules[it.s("scheduleId")!!] = it.with("runId" to runId) }
        clientKey?.let { st.idem["patrol/${req.guardId}/$it"] = runId }
        st.dutyEvent(session.s("id"), "patrol_start", "Inicio de ronda: ${route.s("name")}")
        ok(runStart(run), 201)
    }

    get("/v1/patrols/{runId}") { req ->
        val run = ownRun(st, req)
        ok(run.with("events" to st.checkpointEvents.values.filter { it.s("runId") == run.s("runId") }.map {
            obj("checkpointId" to it.s("checkpointId"), "outcome" to it.s("outcome"), "outOfRange" to it.b("outOfRange"),
                "distanceM" to it.d("distanceM"), "locationStatus" to it.s("locationStatus"), "recordedAt" to it.s("recordedAt"))
        }))
    }

    post("/v1/patrols/{runId}/checkpoints") { req ->
        val run = ownRun(st, req)
        val clientEventId = req.need("clientEventId")
        st.checkpointEvents.values.firstOrNull { it.s("runId") == run.s("runId") && it.s("clientEventId") == clientEventId }
            ?.let { return@post ok(it.with("duplicate" to true)) }
        if (run.s("status") == "completed") throw ApiError(409, "run_completed", "the round is already closed")
        val cpId = req.need("checkpointId")
        val cp = st.routes[run.s("routeId")]?.a("checkpoints")?.map { it as JsonObject }?.firstOrNull { it.s("id") == cpId }
            ?: throw ApiError(404, "checkpoint_not_found", "checkpoint $cpId is not on this route")
        val qr = req.str("qrPayload"); val nfc = req.str("nfcUid")
        val reason = req.str("reason")?.takeIf { it.isNotBlank() }
        if (qr != null && qr != cp.s("qrPayload")) throw ApiError(422, "checkpoint_code_mismatch", "QR code does not belong to $cpId")
        if (nfc != null && !nfc.equals(cp.s("nfcUid"), ignoreCase = true)) throw ApiError(422, "checkpoint_code_mismatch", "NFC tag does not belong to $cpId")
        if (qr == null && nfc == null && reason == null && req.dbl("lat") == null) throw ApiError(400, "missing_field", "qrPayload, nfcUid, lat/lng or reason is required")
        val lat = req.dbl("lat"); val lng = req.dbl("lng")
        val dist = if (lat != null && lng != null && cp.d("lat") != null) distanceM(cp.d("lat")!!, cp.d("lng")!!, lat, lng) else null
        // A GPS mark carries the position alone; a skip only its reason.
        val outcome = when { qr == null && nfc == null && dist == null -> "skipped"; dist == null -> "no_fix"; else -> "ok" }
        val outOfRange = dist != null && dist > (cp.d("toleranceM") ?: 50.0) + (req.dbl("accuracyM") ?: 0.0)
        val id = st.newId("cpe")
        val ev = obj("eventId" to id, "runId" to run.s("runId"), "checkpointId" to cpId, "clientEventId" to clientEventId,
            "recordedAt" to st.nowIso(), "media" to emptyList<Any>(), "duplicate" to false, "outcome" to outcome,
            "outOfRange" to outOfRange, "distanceM" to dist?.let { Math.round(it * 10) / 10.0 },
            "locationStatus" to if (dist == null) "no_fix" else "ok", "reason" to reason, "answers" to (req.body["answers"] ?: req.body["answersJson"]), "qrPayload" to qr, "nfcUid" to nfc)
        st.checkpointEvents[id] = ev
        st.dutyEvent(run.s("dutySessionId"), "checkpoint",
            "Punto ${cp.s("name")}: $outcome" + if (outOfRange) " (fuera de rango)" else "", lat, lng)
        ok(ev.without("locationStatus", "reason", "answers", "qrPayload", "nfcUid"), 201)
    }

    post("/v1/patrols/{runId}/complete") { req ->
        val run = ownRun(st, req)
        if (run.s("status") == "completed") {
            return@post ok(obj("ok" to true, "runId" to run.s("runId"), "status" to "completed", "alreadyComplete" to true, "completedAt" to run.s("completedAt")))
        }
        val at = st.nowIso()
        st.runs[run.s("runId")!!] = run.with("status" to "completed", "completedAt" to at)
        val done = st.checkpointEvents.values.count { it.s("runId") == run.s("runId") }
        st.dutyEvent(run.s("dutySessionId"), "patrol_complete", "Ronda cerrada: $done puntos registrados")
        ok(obj("ok" to true, "runId" to run.s("runId"), "status" to "completed", "completedAt" to at))
    }

    get("/v1/incident-types") { _ -> ok(obj("types" to st.incidentTypes)) }

    post("/v1/incidents") { req -> createIncident(st, req, sos = false) }
    post("/v1/sos") { req -> createIncident(st, req, sos = true) }

    post("/v1/sos/{id}/details") { req ->
        val inc = st.incidents[req.p("id")]?.takeIf { it.s("kind") == "sos" && it.s("guardId") == req.guardId }
            ?: throw ApiError(404, "sos_not_found", "no SOS ${req.p("id")}")
        val details = req.need("details")
        val notes = listOfNotNull(inc.s("notes")?.takeIf { it.isNotBlank() }, details).joinToString("\n")
        val updated = inc.with("notes" to notes)
        st.incidents[req.p("id")] = updated
        st.dutyEvent(inc.s("dutySessionId"), "sos_details", "Detalle SOS: $details")
        ok(incidentOut(updated))
    }

    get("/v1/sos/{id}") { req ->
        val inc = st.incidents[req.p("id")]?.takeIf { it.s("kind") == "sos" && it.s("guardId") == req.guardId }
            ?: throw ApiError(404, "sos_not_found", "no SOS ${req.p("id")}")
        ok(obj("incidentId" to inc.s("id"), "status" to inc.s("status"), "acknowledgedAt" to inc.s("acknowledgedAt"),
            "acknowledgedBy" to inc.s("acknowledgedBy"), "closedAt" to inc.s("closedAt"), "closedBy" to inc.s("closedBy")))
    }

    get("/v1/dispatches/inbox") { req ->
        ok(obj("dispatches" to st.dispatches.values.filter { it.s("guardId") == req.guardId }.sortedByDescending { it.s("createdAt") }))
    }

    post("/v1/dispatches/{id}/{action}") { req ->
        val d = st.dispatches[req.p("id")]?.takeIf { it.s("guardId") == req.guardId }
            ?: throw ApiError(404, "dispatch_not_found", "no dispatch ${req.p("id")}")
        if (d.s("status") in setOf("completed", "cancelled")) throw ApiError(409, "dispatch_closed", "dispatch is ${d.s("status")}")
        if (st.activeSession(req.guardId) == null) throw ApiError(403, "not_on_duty", "clock in first")
        val at = req.str("capturedAt") ?: st.nowIso()
        val note = req.str("note")
        val updated = when (req.p("action")) {
            "received" -> d.with("status" to "phone_received", "receivedAt" to at, "capturedAt" to at)
            "en-route" -> d.with("status" to "en_route", "enRouteAt" to at, "capturedAt" to at)
            "on-site" -> {
                val site = st.sites.getValue(d.s("siteId")!!)
                val lat = req.dbl("lat"); val lng = req.dbl("lng")
                val verified = lat != null && lng != null && distanceM(site.d("lat")!!, site.d("lng")!!, lat, lng) <= site.d("radiusM")!!
                d.with("status" to if (verified) "on_site_verified" else "on_site_unverified", "lastFixVerified" to verified, "capturedAt" to at)
            }
            "complete" -> {
                val outcome = req.str("outcome") ?: "resolved"
                if (outcome !in setOf("resolved", "unresolved")) throw ApiError(400, "invalid_outcome", "outcome is resolved or unresolved")
                d.with("status" to "completed", "closingOutcome" to outcome, "capturedAt" to at, "closingNote" to note)
            }
            "cancel" -> d.with("status" to "cancelled", "capturedAt" to at, "closingNote" to note)
            else -> throw ApiError(400, "invalid_action", "action is received, en-route, on-site, complete or cancel")
        }
        st.dispatches[d.s("id")!!] = updated
        st.dutyEvent(st.activeSession(req.guardId)?.s("id"), "dispatch", "Despacho ${d.s("title")}: ${updated.s("status")}" + (note?.let { " — $it" } ?: ""))
        st.events.publish(req.guardId, "dispatch.changed", obj("dispatchId" to d.s("id"), "status" to updated.s("status")))
        ok(updated.without("closingNote"))
    }
}

private fun runStart(run: JsonObject) = obj("runId" to run.s("runId"), "siteId" to run.s("siteId"), "routeId" to run.s("routeId"),
    "status" to run.s("status"), "startedAt" to run.s("startedAt"), "guardId" to run.s("guardId"))

private fun ownRun(st: State, req: Req): JsonObject =
    st.runs[req.p("runId")]?.takeIf { it.s("guardId") == req.guardId } ?: throw ApiError(404, "run_not_found", "no patrol run ${req.p("runId")}")

private fun incidentOut(inc: JsonObject) = inc.without("clientEventId", "acknowledgedAt", "acknowledgedBy", "closedAt", "closedBy")

private fun createIncident(st: State, req: Req, sos: Boolean): Resp {
    val siteId = req.need("siteId")
    val site = st.siteFor(req.guardId, siteId)
    val cev = req.str("clientEventId")
    val key = cev?.let { "${if (sos) "sos" else "incident"}/${req.guardId}/$it" }
    key?.let { k -> st.idem[k]?.let { return ok(incidentOut(st.incidents.getValue(it)), 201) } }
    val title = req.str("title")?.takeIf { it.isNotBlank() } ?: if (sos) "SOS" else throw ApiError(400, "missing_field", "title is required")
    val type = req.str("typeKey")?.let { k -> st.incidentTypes.firstOrNull { it.s("key") == k } ?: throw ApiError(400, "unknown_type", "no incident type $k") }
    val session = st.sessionOf(req.guardId, req.str("dutySessionId"))
    val mediaIds = req.body.a("mediaIds")?.map { it.jsonPrimitive.content }.orEmpty()
    val id = st.newId(if (sos) "sos" else "inc")
    val inc = obj("id" to id, "siteId" to siteId, "siteName" to site.s("name"), "dutySessionId" to session?.s("id"),
        "severity" to (req.str("severity") ?: if (sos) "critical" else "medium"), "kind" to if (sos) "sos" else (req.str("kind") ?: "incident"),
        "title" to title, "notes" to (req.str("notes") ?: ""), "lat" to req.dbl("lat"), "lng" to req.dbl("lng"),
        "photoUrl" to req.str("photoUrl"), "photoAttached" to (req.body.b("photoAttached") == true || mediaIds.isNotEmpty() || req.str("photoBase64") != null),
        "media" to mediaIds.map { m -> obj("mediaId" to m, "status" to (st.media[m]?.s("status") ?: "pending"), "thumbnailUrl" to "${req.base}/v1/media/$m/thumb") },
        "nfcOrQrPayload" to (req.str("nfcOrQrPayload") ?: req.str("qrPayload") ?: req.str("nfcUid")), "status" to "open",
        "guardId" to req.guardId, "typeKey" to type?.s("key"), "typeLabel" to type?.s("label"),
        "createdAt" to (req.str("capturedAt") ?: st.nowIso()), "clientEventId" to cev)
    st.incidents[id] = inc
    key?.let { st.idem[it] = id }
    st.dutyEvent(session?.s("id"), if (sos) "sos" else "incident", (if (sos) "SOS: " else "Incidente: ") + title, req.dbl("lat"), req.dbl("lng"))
    return ok(incidentOut(inc), 201)
}
