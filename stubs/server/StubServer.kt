// Stand-in for the app's REST server, entry point: StubServer (start/stop/baseUrl, usable from
// tests in the same JVM), main(), request dispatch (path prefix, thread-path quirk, bearer auth,
// one lock around all state), JSON/bytes responses and the SSE event stream.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class StubServer(clock: Clock = Clock.systemUTC()) {
    val state = State(clock)
    private val router = Router()
    private val lock = Any()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Override requests are approved when the app first polls them (set false to decide with [decideOverride]). */
    @Volatile var autoApproveOverrides = true

    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        Seed.load(state)
        router.dutyRoutes(state, this)
        router.patrolRoutes(state)
        router.gateRoutes(state)
        router.logbookMediaRoutes(state)
        router.threadRoutes(state)
    }

    /** Binds 127.0.0.1:[port] (0 = a free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
        val exec = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        server.executor = exec
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        http = server
        pool = exec
        this.port = server.address.port
        return this.port
    }

    fun stop() {
        state.events.closeAll()
        http?.stop(0)
        pool?.shutdownNow()
        pool?.awaitTermination(2, TimeUnit.SECONDS)
        http = null
    }

    // ---- hooks for tests: the other side (Central, residents) acting on the state ----

    fun decideOverride(requestId: String, approve: Boolean, note: String? = null) = synchronized(lock) {
        val r = state.overrideRequests.getValue(requestId)
        state.overrideRequests[requestId] = r.with("status" to if (approve) "approved" else "rejected", "reviewNote" to note,
            "reviewedBy" to "sup-1", "reviewedAt" to state.nowIso())
    }

    /** A message from the peer side (Central for kind "guard", the unit for kind "unit"). */
    fun peerMessage(kind: String, subject: String, body: String, guardId: String = Seed.GUARD_ID): JsonObject = synchronized(lock) {
        postPeerMessage(state, kind, subject, body, guardId)
    }

    /** Central calls the guard: a ringing call with callerSide "peer". */
    fun peerCall(mode: String = "voice", guardId: String = Seed.GUARD_ID): JsonObject = synchronized(lock) {
        startCall(state, guardId, mode, "peer")
    }

    fun peerAnswer(callId: String): JsonObject = synchronized(lock) { setCallState(state, callId, "active", null) }

    /** Central's WebRTC signal to the guard, sent as a call.signal event. */
    fun peerSignal(callId: String, type: String, data: JsonObject) = synchronized(lock) {
        val c = state.calls.getValue(callId)
        state.callSignals += obj("callId" to callId, "fromGuard" to false, "signal" to type, "data" to data, "at" to state.nowIso())
        state.events.publish(c.s("guardId"), "call.signal", obj("callId" to callId, "fromGuard" to false, "signal" to type, "data" to data))
    }

    fun <T> locked(block: (State) -> T): T = synchronized(lock) { block(state) }

    // ---- dispatch ----

    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestURI.rawPath.replace(Regex("/{2,}"), "/")
            val at = raw.indexOf("/v1/")
            if (at < 0) throw ApiError(404, "not_found", "paths start with /v1/")
            var segs = raw.substring(at + 1).split('/').filter { it.isNotEmpty() }.map { decode(it) }
            segs = threadAlias(segs)
            val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            val body = ex.requestBody.readNBytes(MAX_BODY + 1)
            if (body.size > MAX_BODY) throw ApiError(413, "payload_too_large", "body over $MAX_BODY bytes")
            val req = Req(ex.requestMethod.uppercase(), "/" + segs.joinToString("/"), query, ex.requestHeaders, body,
                "http://$host${raw.substring(0, at)}")
            val resp = synchronized(lock) {
                val (route, params) = router.find(req.method, segs)
                req.params = params
                if (route.auth) {
                    val token = req.header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
                    req.guardId = token?.let { state.tokens[it] }
                        ?: throw ApiError(401, "unauthorized", if (token == null) "missing bearer token" else "unknown or expired token")
                }
                route.handler(req)
            }
            if (resp is Stream) stream(ex, resp) else send(ex, resp)
        } catch (e: ApiError) {
            send(ex, ok(errorBody(e.code, e.message?.takeIf { it != e.code }, e.attemptsLeft), e.status))
        } catch (e: IOException) {
            ex.close()
        } catch (e: Exception) {
            send(ex, ok(errorBody("internal_error", e.toString()), 500))
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    /** The client's literal thread paths (/v1/threads//messages/thread/..., .../messages/units/{u}/thread/...) → kind/subject form. */
    private fun threadAlias(s: List<String>): List<String> = when {
        s.size >= 4 && s[1] == "threads" && s[2] == "messages" && s[3] == "thread" -> listOf("v1", "threads", "guard", "me") + s.drop(4)
        s.size >= 6 && s[1] == "threads" && s[2] == "messages" && s[3] == "units" && s[5] == "thread" ->
            listOf("v1", "threads", "unit", s[4]) + s.drop(6)
        else -> s
    }

    private fun send(ex: HttpExchange, r: Resp) {
        try {
            r.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            val bytes: ByteArray? = when (r) {
                is Resp.Js -> r.json?.toString()?.encodeToByteArray()?.also { ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8") }
                is Resp.Bytes -> r.bytes.also { ex.responseHeaders.set("Content-Type", r.contentType) }
                else -> null
            }
            if (bytes == null || r.status == 204 || r.status == 304) ex.sendResponseHeaders(r.status, -1)
            else { ex.sendResponseHeaders(r.status, if (bytes.isEmpty()) -1 else bytes.size.toLong()); ex.responseBody.write(bytes) }
        } catch (_: IOException) {
        } finally { ex.close() }
    }

    /** text/event-stream: frames published for this account, a ": ping" comment every 15 s of silence. */
    private fun stream(ex: HttpExchange, s: Stream) {
        val sub = EventBus.Sub(s.accountId)
        state.events.subs += sub
        try {
            ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            out.write(": connected\n\n".encodeToByteArray()); out.flush()
            while (true) {
                val frame = sub.queue.poll(PING_SECONDS, TimeUnit.SECONDS) ?: ": ping\n\n"
                if (frame == EventBus.CLOSE) break
                out.write(frame.encodeToByteArray()); out.flush()
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            state.events.subs -= sub
            runCatching { ex.close() }
        }
    }

    /** Returned by the stream route once its ticket checked out. */
    class Stream(val accountId: String) : Resp(200)

    companion object {
        const val SEED_EMAIL = Seed.EMAIL
        const val SEED_PASSWORD = Seed.PASSWORD
        const val SEED_GUARD_ID = Seed.GUARD_ID
        const val SEED_SITE_ID = Seed.SITE_ID
        const val SEED_SITE_LAT = Seed.SITE_LAT
        const val SEED_SITE_LNG = Seed.SITE_LNG
        const val SEED_SITE_RADIUS_M = Seed.SITE_RADIUS_M
        const val SEED_SHIFT_ID = Seed.SHIFT_NOW_ID
        const val SEED_ROUTE_ID = Seed.ROUTE_ID
        const val SEED_UNIT_ID = Seed.UNIT_ID
        const val SEED_INVITATION_QR = Seed.INVITATION_QR
        const val MAX_BODY = 16 * 1024 * 1024
        const val PING_SECONDS = 15L
        val TICKET_TTL: Duration = Duration.ofSeconds(60)

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer()
            val port = server.start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println("stub server listening on http://127.0.0.1:$port")
            val done = CountDownLatch(1)
            Runtime.getRuntime().addShutdownHook(Thread { server.stop(); done.countDown() })
            done.await()
        }
    }
}
