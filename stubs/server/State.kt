// Stand-in for the app's REST server, in-memory state: every table the handlers read and write,
// id counters, the clock, and the event bus that feeds GET /v1/events/stream.
// All access goes through the server's single lock (see StubServer.dispatch), so plain maps are safe.
package stubserver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A table of JSON rows keyed by id, in insertion order. */
typealias Table = LinkedHashMap<String, JsonObject>

class State(val clock: Clock) {
    private val counters = HashMap<String, Int>()

    fun newId(prefix: String): String = "$prefix-${counters.merge(prefix, 1, Int::plus)}"
    fun secret(): String = UUID.randomUUID().toString().replace("-", "")
    fun now(): Instant = clock.instant().truncatedTo(ChronoUnit.MILLIS)
    fun nowIso(): String = now().toString()

    // accounts and sessions
    val accounts = Table()            // id -> {id,email,password,role,displayName,siteIds}
    val tokens = HashMap<String, String>()       // bearer -> account id
    val tickets = HashMap<String, Pair<String, Instant>>() // events ticket -> (account id, expiry)

    // sites and duty
    val sites = Table()
    val shifts = Table()
    val sessions = Table()            // duty sessions
    val dutyEvents = ArrayList<JsonObject>()     // {sessionId, at, type, summary, lat?, lng?}
    val overrideRequests = Table()
    val taskTemplates = ArrayList<JsonObject>()  // {taskId, siteId, title, instructions, dueAfterMin}
    val tasks = Table()               // task instances, with sessionId
    val credentials = Table()
    val devices = Table()             // last heartbeat per device
    val pushTokens = Table()
    val positions = HashMap<String, LinkedHashMap<Long, JsonObject>>() // sessionId -> seq -> point

    // patrol
    val routes = Table()              // with checkpoints
    val roundSchedules = Table()
    val runs = Table()
    val checkpointEvents = Table()

    // incidents and dispatch
    val incidentTypes = ArrayList<JsonObject>()
    val incidents = Table()           // incidents and SOS (kind "sos")
    val dispatches = Table()
    val postOrders = Table()
    val postOrderAcks = ArrayList<JsonObject>()  // {orderId, guardId, sessionId, ackedAt}
    val notices = Table()
    var ayudaVersion = ""
    val ayudaItems = ArrayList<JsonObject>()

    // logbook and media
    val logbook = Table()
    val logbookNotes = Table()
    val media = Table()
    val mediaBytes = HashMap<String, ByteArray>()

    // gate
    val accessPoints = Table()
    val invitations = Table()
    val visits = Table()
    val blocked = Table()
    val units = Table()
    val people = Table()              // household people, with unitId
    val vehicles = Table()
    val parkings = Table()
    val personPhotos = HashMap<String, Pair<ByteArray, String>>() // person id -> (bytes, content type)
    val checkins = Table()
    val residentRequests = Table()
    val parcels = Table()
    var visitorParkingSpaces = 0
    val shiftBands = ArrayList<JsonObject>()

    // threads, calls, assistant
    val threads = Table()
    val messages = Table()            // with threadId
    val hidden = HashSet<String>()    // "accountId/messageId"
    val calls = Table()
    val callSignals = ArrayList<JsonObject>()
    val iceServers = ArrayList<JsonObject>()
    var agentMe: JsonObject = JsonObject(emptyMap())
    val turns = Table()
    val proposals = Table()

    /** Idempotency: "kind/account/clientEventId" -> id of what the first call made. */
    val idem = HashMap<String, String>()

    val events = EventBus()

    // ---- shared lookups ----

    fun account(id: String): JsonObject = accounts.getValue(id)
    fun guardName(id: String): String = accounts[id]?.s("displayName") ?: id
    fun siteIdsOf(accountId: String): List<String> = accounts[accountId]?.a("siteIds")?.map { it.jsonPrimitive.content }.orEmpty()

    /** The site, if it exists and the account may use it (404/403 otherwise). */
    fun siteFor(accountId: String, siteId: String): JsonObject {
        val site = sites[siteId] ?: throw ApiError(404, "site_not_found", "no site $siteId")
        if (siteId !in siteIdsOf(accountId)) throw ApiError(403, "site_not_assigned", "site $siteId is not assigned to you")
        return site
    }

    fun activeSession(accountId: String, siteId: String? = null): JsonObject? =
        sessions.values.lastOrNull { it.s("guardId") == accountId && it.b("active") == true && (siteId == null || it.s("siteId") == siteId) }

    /** The guard's own session named [sessionId], else its active one. */
    fun sessionOf(accountId: String, sessionId: String?): JsonObject? =
        if (sessionId.isNullOrBlank()) activeSession(accountId)
        else sessions[sessionId]?.takeIf { it.s("guardId") == accountId }

    fun dutyEvent(sessionId: String?, type: String, summary: String, lat: Double? = null, lng: Double? = null, at: String = nowIso()) {
        if (sessionId == null) return
        dutyEvents += obj("sessionId" to sessionId, "at" to at, "type" to type, "summary" to summary, "lat" to lat, "lng" to lng)
    }

    fun unitLabel(unitId: String?): String? = unitId?.let { units[it]?.s("label") }
}

/** Great-circle distance in metres. */
fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * r * atan2(sqrt(a), sqrt(1 - a))
}

/** Chilean RUT check (modulus 11); accepts dots and a dash. */
fun rutValid(raw: String): Boolean {
    val s = raw.replace(".", "").replace("-", "").trim().uppercase()
    if (s.length < 2 || !s.dropLast(1).all { it.isDigit() }) return false
    return rutCheckDigit(s.dropLast(1)) == s.last()
}

fun rutCheckDigit(body: String): Char {
    var sum = 0
    var factor = 2
    for (c in body.reversed()) { sum += (c - '0') * factor; factor = if (factor == 7) 2 else factor + 1 }
    return when (val r = 11 - sum % 11) { 11 -> '0'; 10 -> 'K'; else -> '0' + r }
}

/** Publishes SSE frames to the open streams of one account (or all, when the account is null). */
class EventBus {
    class Sub(val accountId: String) { val queue = LinkedBlockingQueue<String>() }

    val subs = CopyOnWriteArrayList<Sub>()

    fun publish(accountId: String?, event: String, data: JsonObject) {
        val frame = "event: $event\ndata: $data\n\n"
        for (s in subs) if (accountId == null || s.accountId == accountId) s.queue.offer(frame)
    }

    fun closeAll() { for (s in subs) s.queue.offer(CLOSE) }

    companion object { const val CLOSE = "\u0000close" }
}
