/*
 * Runs one OutboxFlushWorker pass over a StubSession and checks that a held clock-in, an incident
 * held for that shift and a queued logbook entry all reach the server. The clock-in record is
 * saved to a file before the run; the worker is expected to turn it into a server session, which
 * then frees the incident held for the same shift. The outcome comes from PendingClockInDrain's
 * shared replay cache, and the server's own state maps confirm what arrived.
 */
package com.ralbedor.guard.n1.outbox

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import stubkeystore.FakeAndroidKeyStore
import com.ralbedor.guard.n1.threads.StubSession
import com.ralbedor.guard.n1.ui.EnterDutyClientEventStore
import com.ralbedor.guard.n1.ui.EnterDutyRecord
import com.ralbedor.guard.n1.ui.EnterDutyReply
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class OutboxFlushWorkerTest {
    private val s = StubSession(ApplicationProvider.getApplicationContext())
    private val site = StubServer.SEED_SITE_ID

    @Before fun start() {
        // The fake keystore goes in before the session starts.
        FakeAndroidKeyStore.install()
        s.start()
    }

    @After fun stop() = s.stop()

    private fun JsonObject.str(key: String) = get(key)?.jsonPrimitive?.content

    /** One worker run drains a held clock-in into a server session, which releases the incident held for its shift; that and a queued logbook entry are sent. */
    @Test fun heldClockInIncidentAndLogbookEntryReachTheServer() = runBlocking {
        val acct = s.accountId
        // The file sits under the app's files directory, where the worker run below picks the
        // pending clock-in up.
        EnterDutyClientEventStore(File(s.app.filesDir, "enter-duty-client-event")).save(
            EnterDutyRecord(acct, "ce-in-1", site, StubServer.SEED_SHIFT_ID, StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG, null, null, 1L),
        )
        IncidentOutboxRepository.create(s.app).enqueue(
            IncidentOutboxEntity("inc-1", "incident", site, "Portón roto", "", null, "medium", "incident", null, null, null, null, null, false, 1L, null, acct, false, "PENDING", 0, null, heldForShiftId = StubServer.SEED_SHIFT_ID),
        )
        LogbookEventOutboxRepository(s.db.logbookEventDao(), { null }, { }, s.app.cacheDir)
            .insertIgnore(LogbookEventItem("lb-1", acct, site, null, "novedad", "Ronda", "Sin novedad", "2025-01-01T10:00:00Z", 1L, emptyList(), null, "PENDING", 0, null, null))

        // doWork is called directly with the stub server's address as input, with no WorkManager
        // scheduling.
        val result = OutboxFlushWorker(s.app, StubSession.params(workDataOf("apiBase" to s.server.baseUrl))).doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        // The replay cache holds exactly one outcome; the cast fails the test if the clock-in was
        // not confirmed.
        val answer = PendingClockInDrain.outcomes.replayCache.single().answer as EnterDutyReply.Confirmed
        val session = s.server.state.sessions.values.single()
        // Exactly one session exists on the server, active for this guard on the seed shift.
        assertEquals(listOf(acct, StubServer.SEED_SHIFT_ID, "true"), listOf("guardId", "shiftId", "active").map { session.str(it) })
        // The drained clock-in reports the same session id the server created.
        assertEquals(session.str("id"), answer.sessionId)
        assertEquals(listOf("Portón roto"), s.server.state.incidents.values.map { it.str("title") })
        assertEquals(listOf("Ronda"), s.server.state.logbook.values.map { it.str("title") })
    }
}
