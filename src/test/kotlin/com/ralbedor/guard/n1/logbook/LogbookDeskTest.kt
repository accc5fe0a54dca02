/*
 * Drives LogbookViewModel against an in-memory Room GuardDatabase and a local StubServer, signed
 * in with a real token fetched during setup. start() must run before desk(): it starts the server,
 * points ApiEndpoints.base at it, builds the database and posts the seed credentials to the token
 * endpoint. desk() wires the view model's entry store and its note and edit queues to that same
 * database, so a test can read the outbox rows directly after a submit. stop() closes the
 * database, then stops the server.
 */
package com.ralbedor.guard.n1.logbook

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.TokenRequest
import com.ralbedor.guard.n1.api.TokenResponse
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.LogbookEventOutboxRepository
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** The logbook desk on the app's own outbox, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LogbookDeskTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = StubServer()
    private lateinit var db: GuardDatabase
    private lateinit var token: String

    @Before fun start() {
        server.start(0)
        // Set only after the server has started, so every client built later in this class,
        // including the one desk() creates on demand, targets this server.
        ApiEndpoints.base = server.baseUrl
        // Room refuses queries on the main thread unless this is allowed; the tests and the
        // queueNote and queueEdit lambdas call DAOs straight from the test thread.
        db = Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java).allowMainThreadQueries().build()
        val api = GuardApiClient(ApiEndpoints.base)
        val body = api.json.encodeToString(TokenRequest.serializer(), TokenRequest(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD))
        // A plain OkHttp call posts the seed credentials; use closes the response, and the access
        // token becomes the bearer for desk()'s client.
        token = RetryAfter.httpClient().newCall(
            Request.Builder().url(api.root + "/v1/auth/token").post(body.toRequestBody(api.media)).build(),
        ).execute().use { api.json.decodeFromString(TokenResponse.serializer(), it.body!!.string()).accessToken }
    }

    @After fun stop() {
        db.close()
        server.stop()
    }

    /**
     * A null site models a guard with no site chosen; the store gets a photo resolver that always
     * yields null and a no-op deleter, so no photo work happens.
     */
    private fun desk(site: String?) = LogbookViewModel(
        store = LogbookEventOutboxRepository(db.logbookEventDao(), { null }, {}, app.cacheDir),
        api = { GuardApiClient(ApiEndpoints.base, token) },
        accountId = { StubServer.SEED_GUARD_ID },
        siteId = { site },
        dutySessionId = { null },
        heldForShiftId = { null },
        onFlushRequested = {},
        queueNote = { db.logbookNoteDao().insert(it) },
        queueEdit = { db.logbookEditDao().insert(it) },
        nowIso = { Instant.now().toString() },
        nowEpochMs = { System.currentTimeMillis() },
        today = { LocalDate.now().toString() },
    )

    @Test fun entryNeedsASiteATitleAndABody() = runBlocking {
        // With no site, even a valid title and body are refused.
        assertFalse(desk(null).submit(LogbookDraft(LogbookEntryType.Observation, "t", "b", emptyList(), null)))
        val desk = desk(StubServer.SEED_SITE_ID)
        assertFalse(desk.submit(LogbookDraft(LogbookEntryType.Observation, " ", "b", emptyList(), null)))
        // Only the blank-title case checks the message; the over-long body case checks just the
        // refusal.
        assertEquals("Escribe un título", desk.state.value.formError)
        assertFalse(desk.submit(LogbookDraft(LogbookEntryType.Observation, "t", "x".repeat(4001), emptyList(), null)))
        // None of the three refused drafts left a row in the guard's logbook outbox.
        assertTrue(db.logbookEventDao().pending(StubServer.SEED_GUARD_ID).isEmpty())
    }
}
