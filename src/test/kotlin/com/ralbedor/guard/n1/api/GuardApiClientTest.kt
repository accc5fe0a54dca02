/*
 * Exercises GuardApiClient against a StubServer that is started on a free port before each test,
 * with the shared ApiEndpoints.base pointed at it. The signIn and token helpers fetch a real
 * bearer through the token route. The answering helper builds a client whose interceptor makes up
 * responses, so a test can control status, length and body without the network. The tests cover
 * shift decoding, when onUnauthorized fires, presigned uploads, the media size cap, Retry-After
 * holding, the clock-out wire names and the switch to a fallback base.
 */
package com.ralbedor.guard.n1.api

import com.ralbedor.guard.n1.duty.AssignedShift
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.time.TimeClaim
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubserver.StubServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

/** GuardApiClient against the stub server, pointed at it through [ApiEndpoints.base]. */
class GuardApiClientTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own stub and its own
     * stub state.
     */
    private val server = StubServer()

    @Before fun start() {
        // Port 0 lets the system pick a free port, and baseUrl is read only after start.
        server.start(0)
        // ApiEndpoints.base is shared global state, so resetting it here undoes any test that
        // pointed it elsewhere.
        ApiEndpoints.base = server.baseUrl
    }

    @After fun stop() = server.stop()

    /** POST /v1/auth/token as the sign-in screen sends it. */
    private fun signIn(client: OkHttpClient, password: String): okhttp3.Response {
        // The client is built only to borrow its json, root and media, so the body is encoded the
        // way the client encodes it. The call itself bypasses the client's methods.
        val api = GuardApiClient(ApiEndpoints.base, client = client)
        val body = api.json.encodeToString(TokenRequest.serializer(), TokenRequest(StubServer.SEED_EMAIL, password))
        // The call runs synchronously and returns the open response, so the caller must close it:
        // token does this with use and the Retry-After test calls close.
        return client.newCall(
            Request.Builder().url(api.root + "/v1/auth/token").post(body.toRequestBody(api.media)).build(),
        ).execute()
    }

    /**
     * A caller can pass its own client so the sign-in runs through the same client it uses
     * afterwards.
     */
    private fun token(client: OkHttpClient = RetryAfter.httpClient()): String = signIn(client, StubServer.SEED_PASSWORD).use {
        // ignoreUnknownKeys lets extra response fields through. The !! fails the test if the
        // response has no body.
        Json { ignoreUnknownKeys = true }.decodeFromString(TokenResponse.serializer(), it.body!!.string()).accessToken
    }

    @Test fun shiftsDecodeIntoAssignedShifts() {
        val result = GuardApiClient(ApiEndpoints.base, token()).listMyShifts()
        // If the call returned Err, this cast throws and fails the test.
        val shifts = (result as ApiResult.Ok).value as List<*>
        assertTrue(shifts.any { (it as AssignedShift).id == StubServer.SEED_SHIFT_ID })
    }

    @Test fun rejectedBearerRunsOnUnauthorizedOnlyWhenOneWasSent() {
        var signOuts = 0
        // The stub rejects the made-up bearer with 401, which runs the callback once.
        val stale = GuardApiClient(ApiEndpoints.base, "stale-token", onUnauthorized = { signOuts++ }).getAuthMe()
        assertEquals(401, (stale as ApiResult.Err).status)
        assertEquals(1, signOuts)
        // Without a bearer nothing is sent, so the server never refuses it.
        val none = GuardApiClient(ApiEndpoints.base, "", onUnauthorized = { signOuts++ }).getAuthMe()
        assertEquals(401, (none as ApiResult.Err).status)
        // The count is still 1, so a 401 with an empty bearer does not run onUnauthorized.
        assertEquals(1, signOuts)
    }

    /** A client whose every call is answered by [answer] instead of the network. */
    private fun answering(answer: (Request) -> Response.Builder): OkHttpClient =
        RetryAfter.httpClient().newBuilder().addInterceptor { chain ->
            answer(chain.request()).request(chain.request()).protocol(Protocol.HTTP_1_1).build()
        }.build()

    @Test fun refusedPresignedUploadKeepsTheGuardSignedIn() {
        var signOuts = 0
        // The storage link is refused; no bearer went with it, so the guard's session is not at fault.
        val storage = answering { Response.Builder().code(401).message("Unauthorized").body(Buffer().asResponseBody(null, 0)) }
        // A three-byte temporary file that is deleted when the JVM exits.
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        // The client holds a real bearer, yet the 401 from the storage link must leave signOuts at
        // 0.
        val upload = GuardApiClient(ApiEndpoints.base, token(), onUnauthorized = { signOuts++ }, client = storage)
            .uploadMedia("https://storage.example/bucket/photo.jpg?sig=stale", photo, "image/jpeg")
        assertEquals(401, (upload as ApiResult.Err).status)
        assertEquals(0, signOuts)
    }

    @Test fun chunkedThreadMediaOverTheCapIsRefused() {
        // Served chunked: no declared length, one byte over 8 MiB.
        val chunked = answering {
            // A content length of -1 means the length is unknown, so the cap can only be enforced
            // while reading. 8_388_609 is 8 × 1024 × 1024 + 1.
            Response.Builder().code(200).message("OK").body(Buffer().write(ByteArray(8_388_609)).asResponseBody(null, -1))
        }
        val media = GuardApiClient(ApiEndpoints.base, token(), client = chunked).threadMediaBytes("guard/me", "m1")
        // The made-up answer was a 200, so status -1 comes from the client and not from the
        // server.
        assertEquals(-1, (media as ApiResult.Err).status)
    }

    @Test fun retryAfterOn429HoldsTheNextCall() {
        // The sign-in attempts and the held call share one client, which the test relies on for
        // the window to apply.
        val client = RetryAfter.httpClient()
        // The bearer is taken before the failed sign-ins, so fetching it does not run into the
        // window.
        val bearer = token(client)
        // The sixth wrong password is answered 429 with a Retry-After window.
        repeat(6) { signIn(client, "wrong").close() }

        // The call runs on its own thread so the test can see whether it is still blocked.
        val next = Thread { GuardApiClient(ApiEndpoints.base, bearer, client = client).getAuthMe() }
        next.start()
        // join returns early if the call finishes, and then isAlive is false.
        next.join(1_500)
        // The stub answers in milliseconds; a call still running is held by the window.
        assertTrue(next.isAlive)
        // The interrupt breaks the wait, and the bounded join keeps the test from hanging whether
        // or not the thread stops.
        next.interrupt()
        next.join(5_000)
    }

    @Test fun clockOutSendsTheDtoWireNames() {
        val bodies = mutableListOf<String>()
        // A network interceptor sees each body as it goes out. It copies the body into a Buffer
        // before passing the request on unchanged.
        val client = RetryAfter.httpClient().newBuilder().addNetworkInterceptor { chain ->
            chain.request().body?.let { b -> bodies += Buffer().also { b.writeTo(it) }.readUtf8() }
            chain.proceed(chain.request())
        }.build()
        val api = GuardApiClient(ApiEndpoints.base, token(), client = client)
        val site = GeoPoint(StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG)
        // Clocks in with the seeded site, shift and the site's coordinates, a fresh random UUID
        // string and seven nulls for the optional arguments.
        val clockIn = api.clockIn(
            StubServer.SEED_SITE_ID, site, StubServer.SEED_SHIFT_ID, UUID.randomUUID().toString(),
            null, null, null, null, null, null, null,
        )
        val sessionId = ((clockIn as ApiResult.Ok).value as ClockInResponse).sessionId

        // A claim with a capture timestamp string and an age of 1_500 ms.
        val claim = TimeClaim("2026-01-02T03:04:05Z", 1_500L)
        assertTrue(api.clockOut(sessionId, claim) is ApiResult.Ok)
        // Clock-out is the latest call with a body, so the last captured body is its JSON.
        val sent = Json.parseToJsonElement(bodies.last()).jsonObject
        // Comparing the whole key set checks both the exact names and that no other field is sent.
        assertEquals(setOf("sessionId", "capturedAt", "ageMs"), sent.keys)
    }

    @Test fun unreachablePrimaryIsRetriedOnTheFallbackBeforeAnyByteIsSent() {
        val bearer = token()
        // Binds port 0 to get a free loopback port, and use closes the socket so that connecting
        // to the port is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        ApiEndpoints.base = "http://127.0.0.1:$closedPort"
        // fallbackBase is global too, so the finally block clears it. @Before resets base.
        ApiEndpoints.fallbackBase = server.baseUrl
        try {
            // The instance is passed to httpClient so that its onFallbackSince can be read
            // afterwards.
            val endpoints = ApiEndpoints()
            val api = GuardApiClient(ApiEndpoints.base, bearer, client = RetryAfter.httpClient(endpoints))
            assertTrue(api.getAuthMe() is ApiResult.Ok)
            // A non-null value shows the switch to the fallback base was recorded.
            assertNotNull(endpoints.onFallbackSince)
        } finally {
            ApiEndpoints.fallbackBase = null
        }
    }
}
