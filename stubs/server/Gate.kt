// Stand-in for the app's REST server, gate (portería) and parcels: visits (entry, exit, extend,
// undo), invitations and QR admission, access points, blocked list, known visitors, door check-ins,
// household roster/photos/edits, units (under review when asked for), resident requests, ID-card
// recognition (Tesseract OCR of the photo), parcels.
package stubserver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * Registers the gate and parcel HTTP routes on a Router, keeping every record as a JsonObject in
 * the shared State maps and replacing a record with a changed copy (via with/without) rather than
 * editing it. Every route except the ID-card one first passes the guard and the site through
 * st.siteFor. Create routes remember each result in st.idem under a prefix, the guard id and the
 * clientEventId, so a repeated request returns the stored record instead of creating a second one.
 * Responses go through visitOut or parcelOut, which drop fields kept only for internal use. List
 * routes return open or recent-activity sets, or else a history page whose cursor is the time
 * value joined to the id.
 */
private val VISIT_INTERNAL = arrayOf("clientEventId", "exitClientEventId", "invitationId", "note", "blockedOverride", "mediaIds")
private fun visitOut(v: JsonObject) = v.without(*VISIT_INTERNAL)
private fun normDoc(s: String?) = s.orEmpty().replace(".", "").replace("-", "").replace(" ", "").uppercase()
private fun normPlate(s: String?) = s.orEmpty().replace("-", "").replace(" ", "").uppercase()

internal fun Router.gateRoutes(st: State) {
    get("/v1/sites/{siteId}/access-points") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        ok(obj("accessPoints" to st.accessPoints.values.filter { it.s("siteId") == req.p("siteId") }))
    }

    // ---- visits ----
    post("/v1/sites/{siteId}/visits") { req -> createVisit(st, req) }

    get("/v1/sites/{siteId}/visits") { req ->
        val siteId = req.p("siteId")
        st.siteFor(req.guardId, siteId)
        val all = st.visits.values.filter { it.s("siteId") == siteId }
        val q = req.query
        val (list, cursor) = when {
            q["open"] == "true" -> all.filter { it.s("voidedAt") == null && it.s("exitedAt") == null && it.s("outcome") != "rejected" } to null
            q["activity"] == "true" -> {
                val from = parseInstant(q["from"]) ?: st.now().minus(Duration.ofHours(24))
                all.filter { v -> listOf("enteredReceivedAt", "exitedReceivedAt", "voidedAt").any { k -> parseInstant(v.s(k))?.isBefore(from) == false } } to null
            }
            else -> history(st, all, q, "enteredAt") { v -> listOf(v.s("name"), v.s("docNumber"), v.s("unitLabel"), v.o("vehicle")?.s("plate"), v.s("company")) }
        }
        ok(obj("visits" to list.sortedByDescending { it.s("enteredAt") }.map(::visitOut), "visitorParkingSpaces" to st.visitorParkingSpaces,
            "nextCursor" to cursor, "shiftBands" to st.shiftBands))
    }

    post("/v1/visits/{id}/checkout") { req ->
        val v = ownSiteVisit(st, req)
        val cev = req.need("clientEventId")
        val at = req.str("capturedAt")?.takeIf { parseInstant(it) != null } ?: st.nowIso()
        when {
            v.s("voidedAt") != null -> throw ApiError(409, "already_voided", "the entry was undone")
            v.s("outcome") == "rejected" -> throw ApiError(409, "not_admitted", "a rejected visitor has no exit")
            v.s("exitedAt") != null && v.s("exitClientEventId") == cev -> return@post ok(visitOut(v))
            v.s("exitedAt") != null -> throw ApiError(409, "already_checked_out", "exit registered at ${v.s("exitedAt")}")
        }
        val out = v.with("exitedAt" to at, "exitedReceivedAt" to st.nowIso(), "closedAt" to at, "closedReason" to "exited", "exitClientEventId" to cev)
        st.visits[v.s("id")!!] = out
        st.dutyEvent(st.activeSession(req.guardId)?.s("id"), "visit_exit", "Salida: ${v.s("name")}")
        ok(visitOut(out))
    }

    post("/v1/visits/{id}/extend") { req ->
        val v = ownSiteVisit(st, req)
        val key = "extend/${req.guardId}/${req.need("clientEventId")}"
        if (key in st.idem) return@post ok(visitOut(v))
        val minutes = req.body.i("minutes")?.takeIf { it in 1..1440 } ?: throw ApiError(400, "invalid_minutes", "minutes is 1..1440")
        if (v.s("voidedAt") != null || v.s("exitedAt") != null) throw ApiError(409, "visit_closed", "the visit is no longer open")
        val base = listOfNotNull(parseInstant(v.s("expectedExitAt")), st.now()).max()
        val out = v.with("expectedExitAt" to base.plus(Duration.ofMinutes(minutes.toLong())).toString())
        st.visits[v.s("id")!!] = out
        st.idem[key] = v.s("id")!!
        ok(visitOut(out))
    }

    post("/v1/visits/{id}/undo") { req ->
        val v = ownSiteVisit(st, req)
        if (v.s("voidedAt") != null) throw ApiError(409, "already_voided", "the entry was already undone")
        if (Duration.between(parseInstant(v.s("enteredReceivedAt") ?: v.s("enteredAt")), st.now()).seconds > 60) throw ApiError(409, "undo_window_closed", "undo is possible for 60 s")
        val out = v.with("voidedAt" to st.nowIso())
        st.visits[v.s("id")!!] = out
        ok(visitOut(out))
    }

    post("/v1/visits/{id}/undo-exit") { req ->
        val v = ownSiteVisit(st, req)
        if (v.s("exitedAt") == null) throw ApiError(409, "not_checked_out", "no exit to undo")
        if (Duration.between(parseInstant(v.s("exitedReceivedAt") ?: v.s("exitedAt")), st.now()).seconds > 60) throw ApiError(409, "undo_window_closed", "undo is possible for 60 s")
        val out = v.with("exitedAt" to null, "exitedReceivedAt" to null, "closedAt" to null, "closedReason" to null, "exitClientEventId" to null)
        st.visits[v.s("id")!!] = out
        ok(visitOut(out))
    }

    // ---- invitations ----
    get("/v1/sites/{siteId}/visit-invitations") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        val now = st.now()
        val today = LocalDate.now(st.clock.withZone(Seed.ZONE))
        val dayStart = today.atStartOfDay(Seed.ZONE).toInstant(); val dayEnd = today.plusDays(1).atStartOfDay(Seed.ZONE).toInstant()
        ok(obj("invitations" to st.invitations.values.filter { i ->
            val from = parseInstant(i.s("validFrom"))!!; val until = parseInstant(i.s("validUntil"))!!
            i.s("siteId") == req.p("siteId") && i.s("status") == "active" &&
                if (req.query["when"] == "today") from.isBefore(dayEnd) && until.isAfter(dayStart) else until.isAfter(now)
        }.map { it.without("code", "usesLeft") }))
    }

    get("/v1/sites/{siteId}/visit-invitations/{id}") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        val i = st.invitations[req.p("id")]?.takeIf { it.s("siteId") == req.p("siteId") } ?: throw ApiError(404, "invitation_not_found", "no invitation")
        ok(obj("invitation" to i.without("code", "usesLeft")))
    }

    post("/v1/sites/{siteId}/visit-invitations/admit") { req ->
        val siteId = req.p("siteId")
        st.siteFor(req.guardId, siteId)
        val qr = req.need("qrPayload").trim()
        val cev = req.need("clientEventId")
        st.idem["admit/${req.guardId}/$cev"]?.let { vid ->
            val v = st.visits.getValue(vid); val inv = st.invitations.getValue(v.s("invitationId")!!)
            return@post ok(admitted(v, inv), 201)
        }
        if (!qr.startsWith("scg-inv:v1:")) throw ApiError(400, "invalid_qr", "not a visit pass")
        val code = qr.removePrefix("scg-inv:v1:")
        val inv = st.invitations.values.firstOrNull { it.s("siteId") == siteId && it.s("code") == code }
            ?: throw ApiError(404, "pass_not_found", "unknown pass")
        val now = st.now()
        when {
            inv.s("status") == "used" -> throw ApiError(409, "pass_used", "the pass has no uses left")
            inv.s("status") != "active" -> throw ApiError(409, "pass_revoked", "the pass was ${inv.s("status")}")
            now.isBefore(parseInstant(inv.s("validFrom"))) -> throw ApiError(409, "pass_not_yet_valid", "valid from ${inv.s("validFrom")}")
            now.isAfter(parseInstant(inv.s("validUntil"))) -> throw ApiError(409, "pass_expired", "valid until ${inv.s("validUntil")}")
        }
        blockedMatch(st, siteId, inv.s("docType"), inv.s("docNumber"), inv.s("plate"))?.let {
            throw ApiError(409, "visitor_blocked", "${it.s("id")}: ${it.s("reason")}")
        }
        val ap = req.str("accessPointId")?.let { st.accessPoints[it] }
        val id = st.newId("vis")
        val v = obj("id" to id, "siteId" to siteId, "unitId" to inv.s("unitId"), "unitLabel" to inv.s("unitLabel"), "personType" to "visit",
            "docType" to (inv.s("docType") ?: "foreign"), "docNumber" to inv.s("docNumber"), "name" to inv.s("visitorName"),
            "guardId" to req.guardId, "enteredAt" to now.toString(), "enteredReceivedAt" to now.toString(), "outcome" to "admitted",
            "vehicle" to inv.s("plate")?.let { obj("plate" to it) }, "accessPointId" to ap?.s("id"), "accessPointName" to ap?.s("name"),
            "authorizedUnitLabel" to inv.s("unitLabel"), "authorizedMethod" to "invitation", "authorizedBy" to inv.s("unitLabel"),
            "visitKind" to "visit", "expectedExitAt" to inv.s("validUntil"), "clientEventId" to cev, "invitationId" to inv.s("id"))
        st.visits[id] = v
        st.idem["admit/${req.guardId}/$cev"] = id
        val left = (inv.i("usesLeft") ?: 1) - 1
        val inv2 = inv.with("usesLeft" to left, "status" to if (left <= 0) "used" else "active")
        st.invitations[inv.s("id")!!] = inv2
        st.dutyEvent(st.activeSession(req.guardId)?.s("id"), "visit_entry", "Ingreso con invitación: ${inv.s("visitorName")} → ${inv.s("unitLabel")}")
        ok(admitted(v, inv2), 201)
    }

    // ---- blocked list, known visitors ----
    get("/v1/sites/{siteId}/blocked-list") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        val now = st.now()
        withEtag(req, obj("entries" to st.blocked.values.filter {
            it.s("siteId") == req.p("siteId") && parseInstant(it.s("expiresAt"))?.isBefore(now) != true
        }.map { it.without("siteId") }))
    }

    get("/v1/sites/{siteId}/known-visitors") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        withEtag(req, obj("visitors" to knownVisitors(st, req.p("siteId"))))
    }

    post("/v1/sites/{siteId}/known-visitors/lookup") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        val docType = req.need("docType")
        val docNumber = normDoc(req.need("docNumber"))
        val row = knownVisitors(st, req.p("siteId")).firstOrNull { it.s("docType") == docType && normDoc(it.s("docNumber")) == docNumber }
        ok(obj("visitor" to row?.without("docType", "docNumber", "frequent")))
    }

    // ---- household roster, photos, edits, units ----
    get("/v1/sites/{siteId}/household-roster") { req ->
        val siteId = req.p("siteId")
        st.siteFor(req.guardId, siteId)
        withEtag(req, obj("siteId" to siteId, "canEdit" to (st.activeSession(req.guardId, siteId) != null), "units" to
            st.units.values.filter { it.s("siteId") == siteId && it.b("active") != false }.map { u ->
                val uid = u.s("id")
                obj("unitId" to uid, "unitLabel" to u.s("label"),
                    "people" to st.people.values.filter { it.s("unitId") == uid }.map { it.without("unitId") },
                    "vehicles" to st.vehicles.values.filter { it.s("unitId") == uid }.map { it.without("unitId") },
                    "parkings" to st.parkings.values.filter { it.s("unitId") == uid }.map { it.without("unitId") })
            }))
    }

    get("/v1/sites/{siteId}/household-roster/people/{personId}/photo") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        val person = st.people[req.p("personId")]?.takeIf { st.units[it.s("unitId")]?.s("siteId") == req.p("siteId") }
            ?: throw ApiError(404, "person_not_found", "no such resident")
        val (bytes, type) = st.personPhotos[person.s("id")] ?: throw ApiError(404, "photo_not_found", "no photo on file")
        Resp.Bytes(200, bytes, type).header("ETag", "\"${person.s("photoEtag")}\"")
    }

    post("/v1/units/{unitId}/household/{kind}") { req ->
        val unit = editableUnit(st, req)
        val (table, fields) = householdFields(st, req)
        val id = st.newId(mapOf("people" to "per", "vehicles" to "veh", "parkings" to "park").getValue(req.p("kind")))
        table[id] = obj("id" to id, "unitId" to unit.s("id")).with(*fields)
        householdChanged(st, unit)
        ok(obj("item" to obj("id" to id)), 201)
    }

    patch("/v1/units/{unitId}/household/{kind}/{itemId}") { req ->
        val unit = editableUnit(st, req)
        val (table, fields) = householdFields(st, req, partial = true)
        val item = table[req.p("itemId")]?.takeIf { it.s("unitId") == unit.s("id") } ?: throw ApiError(404, "item_not_found", "no such item")
        table[req.p("itemId")] = item.with(*fields)
        householdChanged(st, unit)
        ok(obj("item" to obj("id" to req.p("itemId"))))
    }

    delete("/v1/units/{unitId}/household/{kind}/{itemId}") { req ->
        val unit = editableUnit(st, req)
        val (table, _) = householdFields(st, req, partial = true)
        table[req.p("itemId")]?.takeIf { it.s("unitId") == unit.s("id") } ?: throw ApiError(404, "item_not_found", "no such item")
        table.remove(req.p("itemId"))
        st.personPhotos.remove(req.p("itemId"))
        householdChanged(st, unit)
        ok(obj("item" to obj("id" to req.p("itemId"))))
    }

    patch("/v1/units/{unitId}") { req ->
        val unit = editableUnit(st, req)
        val label = req.need("label").trim()
        if (st.units.values.any { it.s("siteId") == unit.s("siteId") && it.s("id") != unit.s("id") && it.s("label").equals(label, true) })
            throw ApiError(409, "unit_exists", "another unit is labelled $label")
        val out = unit.with("label" to label)
        st.units[unit.s("id")!!] = out
        st.threads["thr-unit-${unit.s("id")}"]?.let { st.threads[it.s("id")!!] = it.with("label" to label) }
        householdChanged(st, out)
        ok(obj("unit" to out))
    }

    get("/v1/sites/{siteId}/units") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        ok(obj("units" to st.units.values.filter { it.s("siteId") == req.p("siteId") }))
    }

    post("/v1/sites/{siteId}/units") { req ->
        val siteId = req.p("siteId")
        st.siteFor(req.guardId, siteId)
        if (st.activeSession(req.guardId, siteId) == null) throw ApiError(403, "not_on_duty", "clock in to add units")
        val label = req.need("label").trim().take(40)
        st.units.values.firstOrNull { it.s("siteId") == siteId && it.s("label").equals(label, true) }?.let {
            return@post ok(obj("unit" to it, "error" to "unit_exists"), 409)
        }
        val id = st.newId("unit")
        val u = obj("id" to id, "siteId" to siteId, "label" to label, "active" to false, "createdAt" to st.nowIso(), "review" to "requested")
        st.units[id] = u
        st.threads["thr-unit-$id"] = obj("id" to "thr-unit-$id", "kind" to "unit", "subject" to id, "siteId" to siteId, "label" to label)
        householdChanged(st, u)
        ok(obj("unit" to u), 201)
    }

    // ---- door check-ins ----
    get("/v1/sites/{siteId}/checkins") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        val status = req.query["status"]
        ok(obj("checkins" to st.checkins.values.filter { it.s("siteId") == req.p("siteId") }.map { c -> checkinNow(st, c) }
            .filter { status == null || it.s("status") == status }.map { it.without("rejectReason", "visitId", "clientEventId") }))
    }

    post("/v1/checkins/{id}/accept") { req ->
        val c = checkinNow(st, st.checkins[req.p("id")] ?: throw ApiError(404, "checkin_not_found", "the check-in is gone"))
        st.siteFor(req.guardId, c.s("siteId")!!)
        val cev = req.need("clientEventId")
        if (c.s("clientEventId") == cev) return@post ok(visitOut(st.visits.getValue(c.s("visitId")!!)))
        when (c.s("status")) {
            "expired" -> throw ApiError(409, "checkin_expired", "the check-in expired")
            "pending" -> {}
            else -> throw ApiError(409, "checkin_already_handled", "handled by another guard")
        }
        val unit = st.units[req.need("unitId")]?.takeIf { it.s("siteId") == c.s("siteId") } ?: throw ApiError(400, "unit_not_found", "no such unit")
        val docType = req.need("docType"); val docNumber = req.need("docNumber")
        if (docType == "rut" && !rutValid(docNumber)) throw ApiError(400, "invalid_rut", "RUT check digit is wrong")
        val ap = c.s("accessPointId")?.let { st.accessPoints[it] }
        val at = req.str("capturedAt")?.takeIf { parseInstant(it) != null } ?: st.nowIso()
        val id = st.newId("vis")
        val v = obj("id" to id, "siteId" to c.s("siteId"), "unitId" to unit.s("id"), "unitLabel" to unit.s("label"), "personType" to "visit",
            "docType" to docType, "docNumber" to docNumber, "name" to req.need("name"), "guardId" to req.guardId, "enteredAt" to at,
            "enteredReceivedAt" to st.nowIso(), "outcome" to "admitted", "accessPointId" to ap?.s("id"), "accessPointName" to ap?.s("name"),
            "authorizedMethod" to "door_checkin", "authorizedUnitLabel" to unit.s("label"), "visitKind" to "visit", "clientEventId" to cev)
        st.visits[id] = v
        st.checkins[c.s("id")!!] = c.with("status" to "accepted", "visitId" to id, "clientEventId" to cev)
        st.dutyEvent(st.activeSession(req.guardId)?.s("id"), "visit_entry", "Ingreso por timbre: ${v.s("name")} → ${unit.s("label")}")
        ok(visitOut(v))
    }

    post("/v1/checkins/{id}/reject") { req ->
        val c = checkinNow(st, st.checkins[req.p("id")] ?: throw ApiError(404, "checkin_not_found", "the check-in is gone"))
        st.siteFor(req.guardId, c.s("siteId")!!)
        val reason = req.need("reason").trim()
        if (reason.length > 280) throw ApiError(400, "invalid_reason", "reason is 1..280 characters")
        when (c.s("status")) {
            "expired" -> throw ApiError(409, "checkin_expired", "the check-in expired")
            "pending" -> {}
            else -> throw ApiError(409, "checkin_already_handled", "handled by another guard")
        }
        val out = c.with("status" to "rejected", "rejectReason" to reason)
        st.checkins[c.s("id")!!] = out
        ok(obj("checkin" to out.without("rejectReason", "visitId", "clientEventId")))
    }

    // ---- resident requests ----
    get("/v1/sites/{siteId}/resident-requests") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        ok(obj("requests" to st.residentRequests.values.filter { it.s("siteId") == req.p("siteId") }))
    }

    post("/v1/sites/{siteId}/resident-requests") { req ->
        val siteId = req.p("siteId")
        st.siteFor(req.guardId, siteId)
        val cev = req.need("clientEventId")
        st.idem["resreq/${req.guardId}/$cev"]?.let { return@post ok(obj("request" to st.residentRequests.getValue(it)), 201) }
        val unit = st.units[req.need("unitId")]?.takeIf { it.s("siteId") == siteId } ?: throw ApiError(400, "unit_not_found", "no such unit")
        val email = req.need("email").trim()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw ApiError(400, "invalid_email", "not an e-mail address")
        val id = st.newId("rr")
        val r = obj("id" to id, "siteId" to siteId, "unitId" to unit.s("id"), "unitLabel" to unit.s("label"), "requestedBy" to req.guardId,
            "clientEventId" to cev, "displayName" to req.need("displayName").trim(), "email" to email,
            "capturedAt" to (req.str("capturedAt") ?: st.nowIso()), "receivedAt" to st.nowIso(), "status" to "pending")
        st.residentRequests[id] = r
        st.idem["resreq/${req.guardId}/$cev"] = id
        ok(obj("request" to r), 201)
    }

    // ---- ID card: the photo read by Tesseract OCR, turned a quarter at a time until a RUN reads ----
    post("/v1/recognition/id-card") { req ->
        val image = req.need("image")
        val bytes = runCatching { Base64.getDecoder().decode(image) }.getOrNull()
        val photo = bytes?.let { runCatching { ImageIO.read(it.inputStream()) }.getOrNull() } ?: throw ApiError(400, "invalid_image", "image is not a base64 JPEG")
        val read = sequenceOf(0, 2, 1, 3).map { idCard(ocr(turned(photo, it))) }.firstOrNull { it.first != null }
        ok(obj("found" to (read != null), "rut" to read?.first, "name" to read?.second))
    }

    // ---- parcels ----
    post("/v1/sites/{siteId}/parcels") { req ->
        val siteId = req.p("siteId")
        st.siteFor(req.guardId, siteId)
        val cev = req.need("clientEventId")
        st.idem["parcel/${req.guardId}/$cev"]?.let { return@post ok(parcelOut(st.parcels.getValue(it)), 201) }
        val unit = st.units[req.need("unitId")]?.takeIf { it.s("siteId") == siteId } ?: throw ApiError(400, "unit_not_found", "no such unit")
        val matched = req.str("matchedPersonId")?.let { pid ->
            st.people[pid]?.takeIf { it.s("unitId") == unit.s("id") } ?: throw ApiError(400, "person_not_found", "no such resident in the unit")
        }
        val courierRut = req.str("courierRut")
        if (courierRut != null && !rutValid(courierRut)) throw ApiError(400, "invalid_rut", "courier RUT check digit is wrong")
        val now = st.nowIso()
        val id = st.newId("par")
        val p = obj("id" to id, "siteId" to siteId, "unitId" to unit.s("id"), "unitLabel" to unit.s("label"), "carrier" to req.need("carrier"),
            "tracking" to req.str("tracking"), "receivedBy" to req.guardId, "receivedAt" to (req.str("capturedAt") ?: now),
            "receivedReceivedAt" to now, "status" to "at_desk", "courierName" to req.str("courierName"), "courierRut" to courierRut,
            "courierCompany" to req.str("courierCompany"), "courierCompanyOther" to req.str("courierCompanyOther"),
            "courierRefused" to (req.body.b("courierRefused") == true), "labelRecipientName" to req.str("labelRecipientName"),
            "matchedPersonId" to matched?.s("id"), "matchedPersonName" to matched?.s("fullName"),
            "notice" to obj("id" to st.newId("ntf"), "channel" to "app", "queuedAt" to now), "clientEventId" to cev)
        st.parcels[id] = p
        st.idem["parcel/${req.guardId}/$cev"] = id
        st.dutyEvent(st.activeSession(req.guardId)?.s("id"), "parcel", "Encomienda ${req.need("carrier")} para ${unit.s("label")}")
        ok(parcelOut(p), 201)
    }

    post("/v1/parcels/{id}/collect") { req ->
        val p = ownSiteParcel(st, req)
        val cev = req.need("clientEventId")
        when (p.s("status")) {
            "voided" -> throw ApiError(409, "already_voided", "the parcel was voided")
            "collected" -> if (p.s("collectClientEventId") == cev) return@post ok(parcelOut(p)) else throw ApiError(409, "already_collected", "collected at ${p.s("collectedAt")}")
        }
        req.str("collectorRut")?.let { if (!rutValid(it)) throw ApiError(400, "invalid_rut", "collector RUT check digit is wrong") }
        val out = p.with("status" to "collected", "collectedBy" to req.guardId, "collectorName" to req.need("collectorName"),
            "collectorRut" to req.str("collectorRut"), "collectorNote" to req.str("collectorNote"),
            "collectedAt" to (req.str("capturedAt") ?: st.nowIso()), "collectedReceivedAt" to st.nowIso(), "collectClientEventId" to cev)
        st.parcels[p.s("id")!!] = out
        ok(parcelOut(out))
    }

    post("/v1/parcels/{id}/void") { req ->
        val p = ownSiteParcel(st, req)
        val reason = req.need("reason").trim()
        if (reason.length > 200) throw ApiError(400, "invalid_reason", "reason is 1..200 characters")
        when (p.s("status")) {
            "voided" -> throw ApiError(409, "already_voided", "the parcel was already voided")
            "collected" -> throw ApiError(409, "already_collected", "the parcel was collected")
        }
        val out = p.with("status" to "voided", "voidedAt" to st.nowIso(), "voidReason" to reason)
        st.parcels[p.s("id")!!] = out
        ok(parcelOut(out))
    }

    get("/v1/sites/{siteId}/parcels") { req ->
        st.siteFor(req.guardId, req.p("siteId"))
        val all = st.parcels.values.filter { it.s("siteId") == req.p("siteId") }
        val q = req.query
        val (list, cursor) = when {
            q["status"] != null -> all.filter { it.s("status") == q["status"] } to null
            q["activity"] == "true" -> {
                val from = parseInstant(q["from"]) ?: st.now().minus(Duration.ofHours(24))
                all.filter { p -> listOf("receivedReceivedAt", "collectedReceivedAt", "voidedAt").any { k -> parseInstant(p.s(k))?.isBefore(from) == false } } to null
            }
            else -> history(st, all, q, "receivedAt") { p -> listOf(p.s("unitLabel"), p.s("carrier"), p.s("tracking"), p.s("collectorName"), p.s("labelRecipientName")) }
        }
        ok(obj("parcels" to list.sortedByDescending { it.s("receivedAt") }.map(::parcelOut), "nextCursor" to cursor, "shiftBands" to st.shiftBands))
    }
}

private fun parcelOut(p: JsonObject) = p.without("clientEventId", "collectClientEventId", "voidReason", "collectorRut", "collectorNote")

private fun ownSiteParcel(st: State, req: Req): JsonObject {
    val p = st.parcels[req.p("id")] ?: throw ApiError(404, "parcel_not_found", "no parcel ${req.p("id")}")
    st.siteFor(req.guardId, p.s("siteId")!!)
    return p
}

private fun ownSiteVisit(st: State, req: Req): JsonObject {
    val v = st.visits[req.p("id")] ?: throw ApiError(404, "visit_not_found", "no visit ${req.p("id")}")
    st.siteFor(req.guardId, v.s("siteId")!!)
    return v
}

private fun admitted(v: JsonObject, inv: JsonObject) = obj("visit" to visitOut(v), "visitorName" to inv.s("visitorName"),
    "unitLabel" to inv.s("unitLabel"), "document" to inv.s("docNumber")?.let { obj("docType" to (inv.s("docType") ?: "foreign"), "docNumber" to it) },
    "usesLeft" to (inv.i("usesLeft") ?: 0).coerceAtLeast(0))

/** Pending check-ins older than 30 minutes read as expired. */
private fun checkinNow(st: State, c: JsonObject): JsonObject =
    if (c.s("status") == "pending" && parseInstant(c.s("createdAt"))!!.plus(Duration.ofMinutes(30)).isBefore(st.now())) c.with("status" to "expired") else c

private fun blockedMatch(st: State, siteId: String, docType: String?, docNumber: String?, plate: String?): JsonObject? {
    val now = st.now()
    return st.blocked.values.firstOrNull { b ->
        b.s("siteId") == siteId && parseInstant(b.s("expiresAt"))?.isBefore(now) != true && when (b.s("kind")) {
            "plate" -> plate != null && normPlate(plate) == normPlate(b.s("value"))
            else -> docNumber != null && normDoc(docNumber) == normDoc(b.s("value")) && (docType == null || docType == b.s("kind"))
        }
    }
}

private fun createVisit(st: State, req: Req): Resp {
    val siteId = req.p("siteId")
    st.siteFor(req.guardId, siteId)
    val cev = req.need("clientEventId")
    st.idem["visit/${req.guardId}/$cev"]?.let { return ok(visitOut(st.visits.getValue(it)), 201) }
    val personType = req.need("personType"); val docType = req.need("docType"); val name = req.need("name")
    val docNumber = req.str("docNumber").orEmpty().trim()
    if (docType == "rut" && docNumber.isNotEmpty() && !rutValid(docNumber)) throw ApiError(400, "invalid_rut", "RUT check digit is wrong")
    val unit = req.str("unitId")?.let { st.units[it]?.takeIf { u -> u.s("siteId") == siteId } ?: throw ApiError(400, "unit_not_found", "no such unit") }
    val outcome = req.str("outcome") ?: "admitted"
    if (outcome !in setOf("admitted", "rejected")) throw ApiError(400, "invalid_outcome", "outcome is admitted or rejected")
    val vehicle = req.body.o("vehicle")
    if (vehicle != null && vehicle.s("plate").isNullOrBlank()) throw ApiError(400, "missing_field", "vehicle.plate is required")
    val override = req.body.o("blockedOverride")
    if (outcome == "admitted") blockedMatch(st, siteId, docType, docNumber.takeIf { it.isNotEmpty() }, vehicle?.s("plate"))?.let { b ->
        if (override?.s("blockedEntryId") != b.s("id") || override?.s("reason").isNullOrBlank())
            throw ApiError(409, "visitor_blocked", "${b.s("id")}: ${b.s("reason")}")
    }
    val now = st.now()
    val enteredAt = req.str("capturedAt")?.takeIf { parseInstant(it) != null } ?: now.toString()
    val space = req.body.i("parkingSpace")
    if (space != null && outcome == "admitted") {
        if (space !in 1..st.visitorParkingSpaces) throw ApiError(400, "invalid_parking_space", "spaces are 1..${st.visitorParkingSpaces}")
        if (st.visits.values.any { it.s("siteId") == siteId && it.i("parkingSpace") == space && it.s("exitedAt") == null && it.s("voidedAt") == null })
            throw ApiError(409, "parking_space_taken", "space $space is in use")
    }
    val expectedExit = when {
        outcome != "admitted" -> null
        req.body.b("stayAllDay") == true -> LocalDate.now(st.clock.withZone(Seed.ZONE)).atTime(LocalTime.MAX).atZone(Seed.ZONE).toInstant().toString()
        req.body.i("stayMinutes") != null -> parseInstant(enteredAt)!!.plus(Duration.ofMinutes(req.body.l("stayMinutes")!!)).toString()
        else -> null
    }
    val ap = req.str("accessPointId")?.let { st.accessPoints[it] }
    val authUnit = req.str("authorizedUnitId")?.let { st.units[it] }
    val authRes = req.str("authorizedResidentId")?.let { st.people[it] }
    val mediaIds = req.body.a("mediaIds")?.map { it.jsonPrimitive.content }.orEmpty()
    val id = st.newId("vis")
    val v = obj("id" to id, "siteId" to siteId, "unitId" to unit?.s("id"), "unitLabel" to unit?.s("label"), "personType" to personType,
        "docType" to docType, "docNumber" to docNumber.ifEmpty { null }, "name" to name, "guardId" to req.guardId,
        "enteredAt" to enteredAt, "enteredReceivedAt" to now.toString(), "outcome" to outcome, "rejectReason" to req.str("rejectReason"),
        "closedAt" to if (outcome == "rejected") enteredAt else null, "closedReason" to if (outcome == "rejected") "rejected" else null,
        "expectedExitAt" to expectedExit, "vehicle" to vehicle, "accessPointId" to ap?.s("id"), "accessPointName" to ap?.s("name"),
        "authorizedBy" to req.str("authorizedBy"), "authorizedUnitLabel" to authUnit?.s("label"), "authorizedMethod" to req.str("authorizedMethod"),
        "visitKind" to (req.str("visitKind") ?: "visit"), "company" to req.str("company"), "authorizedResidentId" to authRes?.s("id"),
        "authorizedResidentDocType" to authRes?.s("docType"), "authorizedResidentDocNumber" to authRes?.s("docNumber"),
        "destinationArea" to req.str("destinationArea"), "attachments" to mediaIds.map { obj("mediaId" to it, "status" to (st.media[it]?.s("status") ?: "pending")) },
        "parkingSpace" to space.takeIf { outcome == "admitted" }, "clientEventId" to cev, "invitationId" to req.str("invitationId"),
        "note" to req.str("note"), "blockedOverride" to override, "stayMinutes" to req.body.i("stayMinutes").takeIf { expectedExit != null },
        "stayAllDay" to (req.body.b("stayAllDay") == true).takeIf { expectedExit != null })
    st.visits[id] = v
    st.idem["visit/${req.guardId}/$cev"] = id
    st.dutyEvent(st.activeSession(req.guardId)?.s("id"), "visit_entry",
        (if (outcome == "rejected") "Ingreso rechazado: " else "Ingreso: ") + name + (unit?.let { " → ${it.s("label")}" } ?: ""))
    return ok(visitOut(v), 201)
}

private fun knownVisitors(st: State, siteId: String): List<JsonObject> =
    st.visits.values.filter { it.s("siteId") == siteId && it.s("outcome") == "admitted" && it.s("voidedAt") == null && !it.s("docNumber").isNullOrBlank() }
        .groupBy { it.s("docType") + "/" + normDoc(it.s("docNumber")) }.values.map { vs ->
            val last = vs.maxBy { it.s("enteredAt")!! }
            obj("docType" to last.s("docType"), "docNumber" to last.s("docNumber"), "name" to last.s("name"), "plate" to last.o("vehicle")?.s("plate"),
                "unitId" to last.s("unitId"), "unitLabel" to last.s("unitLabel"), "lastEnteredAt" to last.s("enteredAt"), "frequent" to (vs.size >= 3),
                "company" to last.s("company"), "authorizedBy" to last.s("authorizedBy"), "visitKind" to last.s("visitKind"),
                "authorizedResidentId" to last.s("authorizedResidentId"), "authorizedMethod" to last.s("authorizedMethod"),
                "destinationArea" to last.s("destinationArea"), "stayMinutes" to last.i("stayMinutes"), "stayAllDay" to last.b("stayAllDay"))
        }.sortedByDescending { it.s("lastEnteredAt") }

/** History page: from/to (ISO), band (shift band name), q (text), before (cursor), limit (default 50). */
private fun history(st: State, all: List<JsonObject>, q: Map<String, String>, timeKey: String, text: (JsonObject) -> List<String?>): Pair<List<JsonObject>, String?> {
    val from = parseInstant(q["from"]); val to = parseInstant(q["to"])
    val band = q["band"]?.let { b -> st.shiftBands.firstOrNull { it.s("name") == b } }
    val needle = q["q"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
    fun key(o: JsonObject) = o.s(timeKey) + "|" + o.s("id")
    val rows = all.filter { o ->
        val t = parseInstant(o.s(timeKey)) ?: return@filter false
        (from == null || !t.isBefore(from)) && (to == null || t.isBefore(to)) && (band == null || inBand(t, band)) &&
            (needle == null || text(o).any { it?.lowercase()?.contains(needle) == true }) && (q["before"] == null || key(o) < q["before"]!!)
    }.sortedByDescending { key(it) }
    val page = rows.take(limit)
    return page to (if (rows.size > limit) key(page.last()) else null)
}

private fun inBand(t: Instant, band: JsonObject): Boolean {
    val lt = t.atZone(Seed.ZONE).toLocalTime()
    val s = LocalTime.parse(band.s("start")); val e = LocalTime.parse(band.s("end"))
    return if (s < e) lt >= s && lt < e else lt >= s || lt < e
}

private fun editableUnit(st: State, req: Req): JsonObject {
    val unit = st.units[req.p("unitId")] ?: throw ApiError(404, "unit_not_found", "no unit ${req.p("unitId")}")
    st.siteFor(req.guardId, unit.s("siteId")!!)
    if (st.activeSession(req.guardId, unit.s("siteId")) == null) throw ApiError(403, "not_on_duty", "clock in to edit households")
    return unit
}

/** The table for {kind} and the validated fields of the body (all required ones unless [partial]). */
private fun householdFields(st: State, req: Req, partial: Boolean = false): Pair<Table, Array<Pair<String, Any?>>> {
    val (table, keys, required) = when (req.p("kind")) {
        "people" -> Triple(st.people, listOf("fullName", "docType", "docNumber", "relation", "phone"), listOf("fullName", "docType", "docNumber"))
        "vehicles" -> Triple(st.vehicles, listOf("plate", "make", "model", "color"), listOf("plate"))
        "parkings" -> Triple(st.parkings, listOf("code"), listOf("code"))
        else -> throw ApiError(400, "invalid_kind", "kind is people, vehicles or parkings")
    }
    if (!partial) required.forEach { req.need(it) }
    val b = req.body
    if (b.s("docType") == "rut" && b.s("docNumber") != null && !rutValid(b.s("docNumber")!!)) throw ApiError(400, "invalid_rut", "RUT check digit is wrong")
    val fields = keys.filter { b.containsKey(it) }.map { k -> k to (if (k == "plate") normPlate(b.s(k)) else b.s(k)?.trim()) }
    return table to fields.toTypedArray()
}

private fun householdChanged(st: State, unit: JsonObject) =
    st.events.publish(null, "household.changed", obj("siteId" to unit.s("siteId"), "unitId" to unit.s("id")))

/** [img] turned clockwise by [quarters] quarter turns. */
private fun turned(img: BufferedImage, quarters: Int): BufferedImage {
    if (quarters == 0) return img
    val side = quarters % 2 == 1
    val out = BufferedImage(if (side) img.height else img.width, if (side) img.width else img.height, BufferedImage.TYPE_INT_RGB)
    out.createGraphics().run {
        rotate(Math.PI / 2 * quarters, out.width / 2.0, out.height / 2.0)
        drawImage(img, (out.width - img.width) / 2, (out.height - img.height) / 2, null)
    }
    return out
}

/** The text that Tesseract (Spanish) reads in [img]; empty if it can't run. */
private fun ocr(img: BufferedImage): String {
    val file = File.createTempFile("idcard", ".png")
    try {
        ImageIO.write(img, "png", file)
        // one thread and no inverted second pass, as the ML Kit text stand-in runs it (or it takes minutes)
        val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", "spa", "-c", "tessedit_do_invert=0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).also { it.environment()["OMP_THREAD_LIMIT"] = "1" }.start()
        val text = process.inputStream.bufferedReader().readText()
        return if (process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) text else ""
    } catch (_: IOException) {
        return ""
    } finally {
        file.delete()
    }
}

/** The RUN (with a right check digit) and the name (given names, then surnames) read on a cédula's face. */
private fun idCard(text: String): Pair<String?, String?> {
    val run = Regex("(\\d{1,2})\\.?(\\d{3})\\.?(\\d{3})\\s*-\\s*([\\dkK])").findAll(text)
        .map { "${it.groupValues[1]}${it.groupValues[2]}${it.groupValues[3]}-${it.groupValues[4].uppercase()}" }.firstOrNull(::rutValid)
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val label = Regex("^(APELLIDOS|NOMBRES|NACIONALIDAD|SEXO|FECHA|RUN)", RegexOption.IGNORE_CASE)
    // a label's value: up to two lines of letters below it, before the next label
    fun after(name: String) = lines.indexOfFirst { it.uppercase().startsWith(name) }.takeIf { it >= 0 }?.let { i ->
        lines.drop(i + 1).takeWhile { l -> l.all { it.isLetter() || it == ' ' } && !label.containsMatchIn(l) }.take(2).joinToString(" ")
            .takeIf { it.isNotBlank() }
    }
    val name = listOfNotNull(after("NOMBRES"), after("APELLIDOS")).joinToString(" ").takeIf { it.isNotBlank() }
        ?.split(' ')?.filter { it.isNotEmpty() }?.joinToString(" ") { w -> w.lowercase().replaceFirstChar { it.uppercase() } }
    return run to name
}
