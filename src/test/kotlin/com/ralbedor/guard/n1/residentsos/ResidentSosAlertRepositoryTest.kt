/*
 * Drives a resident SOS through ResidentSosAlertRepository against a running StubServer over HTTP,
 * with an in-memory Room database. start launches the server, points ApiEndpoints.base at it,
 * signs in the seed guard and builds the authorised GuardApiClient the test flushes with. stop
 * closes the database before stopping the server. The test stores a pushed alert, checks that a
 * second push of the same dispatch stores nothing, queues an acknowledgement and flushes it.
 */
package com.ralbedor.guard.n1.residentsos

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.TokenRequest
import com.ralbedor.guard.n1.api.TokenResponse
import com.ralbedor.guard.n1.outbox.GuardDatabase
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Seed
import stubserver.StubServer

/** A resident SOS from its push to the acknowledgement the alarm records, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ResidentSosAlertRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = StubServer()
    /**
     * In memory, so each test instance starts from an empty database.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java).addMigrations(*GuardDatabase.MIGRATIONS).build()
    private val repository = ResidentSosAlertRepository(db.residentSosAlertDao())
    private val account = StubServer.SEED_GUARD_ID
    private lateinit var api: GuardApiClient

    @Before fun start() {
        // Port 0 lets the server choose a free port, so ApiEndpoints.base can only be set after
        // start, once baseUrl reflects that port.
        server.start(0)
        ApiEndpoints.base = server.baseUrl
        val anon = GuardApiClient(ApiEndpoints.base)
        val body = anon.json.encodeToString(TokenRequest.serializer(), TokenRequest(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD))
        // Signs in on a client with no token by posting the seed credentials to /v1/auth/token,
        // and keeps only the access token from the response body.
        val token = anon.client.newCall(Request.Builder().url(anon.root + "/v1/auth/token").post(body.toRequestBody(anon.media)).build())
            .execute().use { anon.json.decodeFromString(TokenResponse.serializer(), it.body!!.string()).accessToken }
        api = GuardApiClient(ApiEndpoints.base, token)
    }

    @After fun stop() {
        db.close()
        server.stop()
    }

    @Test fun pushedAlertIsStoredOnceAndItsAcknowledgementReachesTheServer() = runBlocking {
        val site = StubServer.SEED_SITE_ID
        // The first push for the dispatch is stored in the Ringing state; pushing the same
        // dispatch again at a later time returns null.
        val stored = repository.storeFromPush(account, site, Seed.DISPATCH_ID, 1_000L)!!
        assertEquals(ResidentSosAckState.Ringing, stored.ackState)
        assertNull(repository.storeFromPush(account, site, Seed.DISPATCH_ID, 2_000L))

        // Off duty the server refuses the receipt, and the alert shows the refusal.
        assertTrue(repository.requestAck(account, Seed.DISPATCH_ID, 3_000L))
        // flush sends the queued receipt with the token-bearing client, and the refusal comes back
        // as exactly one error in the result.
        assertEquals(1, repository.flush(api, account).result.errors.size)
        assertEquals(ResidentSosAckState.Refused, repository.alerts(account).single().ackState)
    }

}
