// Stand-in for the app's REST server, HTTP plumbing: request/response types, the router, JSON
// helpers and the error shape of api.md §0.4 ({error, message, attemptsLeft?}).
package stubserver

import com.sun.net.httpserver.Headers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.security.MessageDigest

/** A refusal: becomes an HTTP status with body {error, message, attemptsLeft?}. */
class ApiError(val status: Int, val code: String, message: String? = null, val attemptsLeft: Int? = null) :
    RuntimeException(message ?: code)

/** One parsed request. [path] starts at "/v1/"; [base] is scheme://host[:port][/prefix] as the client used it. */
class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Headers,
    val rawBody: ByteArray,
    val base: String,
) {
    var params: Map<String, String> = emptyMap()
    var guardId: String = ""

    val body: JsonObject by lazy {
        if (rawBody.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(rawBody.decodeToString()) as JsonObject }
            .getOrElse { throw ApiError(400, "invalid_json", "body is not a JSON object") }
    }

    fun p(name: String): String = params.getValue(name)
    fun header(name: String): String? = headers.getFirst(name)
    fun str(name: String): String? = body.s(name)
    fun need(name: String): String =
        str(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "missing_field", "$name is required")
    fun dbl(name: String): Double? = body.d(name)
    fun needDbl(name: String): Double = dbl(name) ?: throw ApiError(400, "missing_field", "$name is required")
}

sealed class Resp(val status: Int) {
    val headers = mutableMapOf<String, String>()
    class Js(status: Int, val json: JsonElement?) : Resp(status)
    class Bytes(status: Int, val bytes: ByteArray, val contentType: String) : Resp(status)

    fun header(name: String, value: String): Resp = apply { headers[name] = value }
}

fun ok(json: JsonElement, status: Int = 200): Resp = Resp.Js(status, json)
fun noContent(): Resp = Resp.Js(204, null)

/** Error body of api.md §0.4. */
fun errorBody(code: String, message: String?, attemptsLeft: Int? = null): JsonObject =
    obj("error" to code, "message" to message, "attemptsLeft" to attemptsLeft)

typealias Handler = (Req) -> Resp

class Route(val method: String, val pattern: List<String>, val auth: Boolean, val handler: Handler) {
    fun match(segs: List<String>): Map<String, String>? {
        if (segs.size != pattern.size) return null
        val out = HashMap<String, String>()
        for (i in segs.indices) {
            val p = pattern[i]
            if (p.startsWith("{")) out[p.trim('{', '}')] = segs[i] else if (p != segs[i]) return null
        }
        return out
    }
}

class Router {
    val routes = mutableListOf<Route>()
    fun add(method: String, path: String, auth: Boolean = true, h: Handler) {
        routes += Route(method, path.trim('/').split('/'), auth, h)
    }
    fun get(path: String, auth: Boolean = true, h: Handler) = add("GET", path, auth, h)
    fun post(path: String, auth: Boolean = true, h: Handler) = add("POST", path, auth, h)
    fun put(path: String, auth: Boolean = true, h: Handler) = add("PUT", path, auth, h)
    fun patch(path: String, h: Handler) = add("PATCH", path, true, h)
    fun delete(path: String, h: Handler) = add("DELETE", path, true, h)

    /** The route for [method] and [segs] with its path parameters; 404/405 when none. */
    fun find(method: String, segs: List<String>): Pair<Route, Map<String, String>> {
        var pathKnown = false
        for (r in routes) {
            val m = r.match(segs) ?: continue
            if (r.method == method) return r to m
            pathKnown = true
        }
        if (pathKnown) throw ApiError(405, "method_not_allowed", "$method not allowed here")
        throw ApiError(404, "not_found", "no such endpoint")
    }
}

// ---- JSON helpers (JsonElement API only) ----

/** Turns plain values into JSON; null stays JsonNull. */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

/** An object of the given pairs; pairs whose value is null are left out (absent = default). */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(linkedMapOf<String, JsonElement>().apply { for ((k, v) in pairs) if (v != null) put(k, toJson(v)) })

fun arr(items: Iterable<Any?>): JsonArray = JsonArray(items.map { toJson(it) })

/** A copy with [pairs] set; a null value removes the key. */
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject {
    val m = LinkedHashMap(this)
    for ((k, v) in pairs) if (v == null) m.remove(k) else m[k] = toJson(v)
    return JsonObject(m)
}

fun JsonObject.without(vararg keys: String): JsonObject = JsonObject(filterKeys { it !in keys })

private fun JsonElement?.prim(): JsonPrimitive? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }
fun JsonObject.s(k: String): String? = this[k].prim()?.content
fun JsonObject.d(k: String): Double? = this[k].prim()?.doubleOrNull
fun JsonObject.l(k: String): Long? = this[k].prim()?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
fun JsonObject.i(k: String): Int? = l(k)?.toInt()
fun JsonObject.b(k: String): Boolean? = this[k].prim()?.booleanOrNull
fun JsonObject.o(k: String): JsonObject? = this[k] as? JsonObject
fun JsonObject.a(k: String): JsonArray? = this[k] as? JsonArray

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** 200 with a strong ETag over the body, or 304 when If-None-Match already names it. */
fun withEtag(req: Req, body: JsonElement): Resp {
    val tag = "\"" + sha256Hex(body.toString().encodeToByteArray()).take(20) + "\""
    val sent = req.header("If-None-Match")?.split(',')?.map { it.trim().removePrefix("W/") }.orEmpty()
    val r = if (tag in sent || "*" in sent) Resp.Js(304, null) else ok(body)
    return r.header("ETag", tag)
}
