/*
 * Drives ParcelDeskViewModel against a running StubServer with a Room outbox held in memory, and
 * checks that bad parcel input is refused before anything is queued. Setup starts the server,
 * points ApiEndpoints at it and signs in with the seeded guard to get a bearer token. desk() then
 * wires the view model to that outbox, to a unit list holding one active seeded unit, and to
 * lambdas that return the seeded account and site. Teardown closes the database before stopping
 * the server.
 */
package com.ralbedor.guard.n1.parcel

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.TokenRequest
import com.ralbedor.guard.n1.api.TokenResponse
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.ParcelEventOutboxRepository
import com.ralbedor.guard.n1.porter.SiteUnit
import java.io.File
import java.time.Instant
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

/** The parcel desk on the app's own outbox, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ParcelDeskTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = StubServer()
    private lateinit var db: GuardDatabase
    private lateinit var token: String
    private val account = StubServer.SEED_GUARD_ID
    private val site = StubServer.SEED_SITE_ID

    @Before fun start() {
        server.start(0)
        // ApiEndpoints.base is set here, after start, so every client the desk builds later points
        // at this server's address.
        ApiEndpoints.base = server.baseUrl
        // Main-thread queries are allowed because the tests read the DAO directly from the
        // runBlocking thread.
        db = Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java).allowMainThreadQueries().build()
        val api = GuardApiClient(ApiEndpoints.base)
        val body = api.json.encodeToString(TokenRequest.serializer(), TokenRequest(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD))
        // The token comes from posting the seeded email and password as JSON; use closes the
        // response once the body is decoded.
        token = RetryAfter.httpClient().newCall(
            Request.Builder().url(api.root + "/v1/auth/token").post(body.toRequestBody(api.media)).build(),
        ).execute().use { api.json.decodeFromString(TokenResponse.serializer(), it.body!!.string()).accessToken }
    }

    @After fun stop() {
        db.close()
        server.stop()
    }

    /**
     * Each call gets its own directory for the unit list and the handed cache, so tests that pass
     * different directories share no files.
     */
    private fun desk(dir: File) = ParcelDeskViewModel(
        store = ParcelEventOutboxRepository(db.parcelEventDao()),
        units = NoticeStore(File(dir, "units")).apply { save(site, arrayListOf(SiteUnit(StubServer.SEED_UNIT_ID, "101", true))) },
        api = { GuardApiClient(ApiEndpoints.base, token) },
        accountId = { account },
        siteId = { site },
        onFlushRequested = {},
        nowIso = { Instant.now().toString() },
        nowEpochMs = { System.currentTimeMillis() },
        handedCache = ParcelHandedCache(File(dir, "handed")),
        dutySiteId = { site },
    )

    @Test fun unknownUnitAndMissingCollectorAreRefused() = runBlocking {
        val desk = desk(File(app.filesDir, "desk-2"))
        val draft = ParcelReceiveDraft(unitId = "no-such-unit", courier = CourierDraft(refused = true), recipient = RecipientDraft("Ana", null))
        assertFalse(desk.register(draft))
        assertEquals("Elige un departamento de la lista", desk.state.value.formError)
        assertFalse(desk.collect(ParcelCollectDraft("any", "  ", null, null)))
        // An empty pending list for the account shows that neither refused call wrote an event to
        // the outbox.
        assertTrue(db.parcelEventDao().pending(account).isEmpty())
    }

    @Test fun voidWithoutServerParcelSendsNothing() = runBlocking {
        val desk = desk(File(app.filesDir, "desk-3"))
        // A blank reason gives NeedsReason even though "x" is no known parcel, so here the reason
        // is checked before the server lookup.
        assertEquals(ParcelVoidOutcome.NeedsReason, desk.voidParcel("x", " "))
        assertEquals(ParcelVoidOutcome.NotOnServer, desk.voidParcel("x", "duplicada"))
    }
}
