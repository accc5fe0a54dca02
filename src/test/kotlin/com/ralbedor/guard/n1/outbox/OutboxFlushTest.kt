/*
 * Flushes the checkpoint, incident, SOS-details, position and logbook outboxes against StubServer
 * while signed in as the seed guard, then checks both the flush counters and the server's view.
 * Setup mirrors the other outbox tests: start the server, fetch a token through an anonymous
 * client, then build an authorized client and an in-memory database. Most tests clock in first
 * through clockIn(), because marks, incidents and positions are sent under a live duty session.
 * The tests also cover the failure paths: a refused item moves to ATTENTION, a stopped server
 * leaves an item PENDING, and a full quarantine drops its oldest points.
 */
package com.ralbedor.guard.n1.outbox

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ClockInRequest
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.TokenRequest
import com.ralbedor.guard.n1.api.TokenResponse
import com.ralbedor.guard.n1.duty.GeoPoint
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** The outbox repositories' flush against the stub server, signed in as the seed guard. */
@RunWith(RobolectricTestRunner::class)
class OutboxFlushTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = StubServer()
    private val acct = StubServer.SEED_GUARD_ID
    private lateinit var db: GuardDatabase
    private lateinit var client: GuardApiClient

    @Before fun start() {
        server.start(0)
        ApiEndpoints.base = server.baseUrl
        val anon = GuardApiClient(ApiEndpoints.base)
        val body = anon.json.encodeToString(TokenRequest.serializer(), TokenRequest(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD))
        val token = anon.client.newCall(Request.Builder().url(anon.root + "/v1/auth/token").post(body.toRequestBody(anon.media)).build())
            .execute().use { anon.json.decodeFromString(TokenResponse.serializer(), it.body!!.string()).accessToken }
        client = GuardApiClient(ApiEndpoints.base, token)
        db = Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java).allowMainThreadQueries().build()
    }

    @After fun stop() {
        db.close()
        server.stop()
    }

    /** Clocks the seed guard in at the seed site; the server's duty session id. */
    private fun clockIn(): String {
        val reply = client.enterDuty(
            ClockInRequest(StubServer.SEED_SITE_ID, StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG, StubServer.SEED_SHIFT_ID, UUID.randomUUID().toString()),
        )
        // Throws if the server refuses, so a test never goes on without a session.
        return (reply as ApiResult.Ok).value.sessionId
    }

    /**
     * The QR payload is passed in separately from the checkpoint id, so a test can give a
     * checkpoint a code that names another one.
     */
    private fun mark(id: String, runId: String, checkpoint: String, qr: String, action: String = "mark") = CheckpointOutboxItem(
        clientEventId = id, runId = runId, localPatrolId = "patrol-1", checkpointId = checkpoint, qrPayload = qr,
        createdAtEpochMs = 1L, accountId = acct, action = action,
    )

    @Test fun checkpointMarksAndTheRoundCloseReachTheServerWhileARefusedMarkWaitsForAttention() = runBlocking {
        val session = clockIn()
        val runId = (client.startPatrol(StubServer.SEED_SITE_ID, StubServer.SEED_ROUTE_ID, session, "patrol-1", null) as ApiResult.Ok).value.runId
        val outbox = CheckpointOutboxRepository(db.checkpointOutboxDao())
        // This payload names cp-1, the checkpoint it is marked against, so the server accepts it.
        outbox.enqueue(mark("m1", runId, "cp-1", "scg-cp:v1:${StubServer.SEED_ROUTE_ID}:cp-1"))
        // A code that belongs to another checkpoint: the server refuses it for good.
        outbox.enqueue(mark("m2", runId, "cp-2", "scg-cp:v1:${StubServer.SEED_ROUTE_ID}:cp-3"))
        // The close is created later than the marks and carries no QR payload.
        outbox.enqueue(mark("close", runId, "cp-1", "", action = "complete").copy(createdAtEpochMs = 2L, qrPayload = null))

        val points = outbox.flushPoints(client, acct)
        // flushPoints attempts only the two marks and leaves the close for flushCloses; one is
        // accepted, and the refusal is not counted as retryable.
        assertEquals(listOf(2, 1, 0), listOf(points.attempted, points.succeeded, points.retryableFailures))
        assertEquals(listOf("cp-1"), (client.patrolRun(runId) as ApiResult.Ok).value.events.map { it.checkpointId })
        // The refused mark stays queued, flagged for attention rather than retried.
        assertEquals("ATTENTION", outbox.pending(acct).single { it.clientEventId == "m2" }.syncState)
        // The refused mark no longer holds the close or a clock-out back.
        assertEquals(0, outbox.marksWaiting(acct))
        // The one item of round work still waiting is the close.
        assertEquals(1, outbox.roundWorkWaiting(acct))

        val closes = outbox.flushCloses(client, acct)
        assertEquals(1, closes.succeeded)
        // RoundCloses.confirmed is shared state that now holds the local patrol id.
        assertTrue("patrol-1" in RoundCloses.confirmed.value)
        // A manual flush puts the refused mark back in the queue.
        assertEquals(1, outbox.requeueFailedNonRetryable())
        // Only the refused mark is still listed, now PENDING, so the sent mark and the close have
        // left the queue.
        assertEquals(listOf("PENDING"), outbox.pending(acct).map { it.syncState })
    }

    @Test fun aMarkHeldForAShiftIsNotSentEvenWithItsRun() = runBlocking {
        val session = clockIn()
        val runId = (client.startPatrol(StubServer.SEED_SITE_ID, StubServer.SEED_ROUTE_ID, session, "patrol-1", null) as ApiResult.Ok).value.runId
        val outbox = CheckpointOutboxRepository(db.checkpointOutboxDao())
        // Held for a shift whose clock-in is unconfirmed: it waits although it has a run.
        outbox.enqueue(mark("m1", runId, "cp-1", "scg-cp:v1:${StubServer.SEED_ROUTE_ID}:cp-1").copy(heldForShiftId = "shift-x"))

        // Nothing is attempted, although the mark has a valid run.
        assertEquals(0, outbox.flushPoints(client, acct).attempted)
        // The server run has recorded no checkpoint at all.
        assertEquals(emptyList<String>(), (client.patrolRun(runId) as ApiResult.Ok).value.events.map { it.checkpointId })
    }

    @Test fun incidentsAreSentOrKeptForRetryAndAnSosHandsItsServerIdToItsDetails() = runBlocking {
        val session = clockIn()
        val incidents = IncidentOutboxRepository(db.incidentOutboxDao(), db.mediaOutboxDao(), db.sosDetailsOutboxDao())
        // Every incident shares the live session, an empty description and state PENDING; only the
        // id, endpoint and title vary.
        fun incident(id: String, endpoint: String, title: String) = IncidentOutboxEntity(
            id, endpoint, StubServer.SEED_SITE_ID, title, "", session, "medium", "incident", null, null, null, null, null, false,
            1L, null, acct, false, "PENDING", 0, null,
        )
        incidents.enqueue(incident("sos-1", "sos", "SOS"))
        incidents.enqueue(incident("inc-1", "incident", "Puerta forzada"))
        // A blank title is refused for good; the others go through.
        incidents.enqueue(incident("inc-2", "incident", ""))
        // The SOS details refer to "sos-1" by its local id and have no server id yet.
        db.sosDetailsOutboxDao().insert(SosDetailsOutboxEntity("d1", acct, "sos-1", null, "Dos personas", "2025-01-01T00:00:00Z", 1L, 0, null))
        // The media row's file path does not exist; the test checks only that the row is relinked
        // to the incident.
        db.mediaOutboxDao().insertIgnore(MediaOutboxEntity("ph-1", acct, "inc-1", localFilePath = "/none", capturedAtEpochMs = 1L, sha256 = "", sizeBytes = 1L, createdAtEpochMs = 1L, siteId = StubServer.SEED_SITE_ID))

        val sent = incidents.flush(client, acct)
        // All three are attempted: the SOS and inc-1 succeed, and inc-2 fails without counting as
        // retryable.
        assertEquals(listOf(3, 2, 0), listOf(sent.attempted, sent.succeeded, sent.retryableFailures))
        // The sent incidents have left the queue; only inc-2 remains, in ATTENTION.
        assertEquals(listOf("inc-2" to "ATTENTION"), incidents.pending(acct).map { it.clientEventId to it.syncState })
        // The photo row is now linked to the server incident's media path.
        assertTrue(db.mediaOutboxDao().pending(acct).single().linkPath!!.matches(Regex("/v1/incidents/.+/media")))
        // The details waited for the SOS's server id and now reach it.
        assertEquals(1, SosDetailsOutboxRepository(db).flush(client, acct).succeeded)

        // With the server gone the incident stays queued and the pass asks for a retry.
        incidents.enqueue(incident("inc-3", "incident", "Luz cortada"))
        // The server is stopped in the middle of the test, so the next flush cannot reach it.
        server.stop()
        val offline = incidents.flush(client, acct)
        assertEquals(1, offline.retryableFailures)
        // A network failure keeps the incident PENDING rather than moving it to ATTENTION.
        assertEquals("PENDING", incidents.pending(acct).single { it.clientEventId == "inc-3" }.syncState)
    }

    @Test fun positionBatchReachesTheServerAndLeavesTheQueue() = runBlocking {
        val session = clockIn()
        // Each test uses a quarantine file with a random name, so one test's leftovers cannot skew
        // another's counts.
        val positions = PositionOutboxRepository(
            db.positionOutboxDao(),
            FilePositionQuarantine(File(app.cacheDir, "quarantine-${UUID.randomUUID()}.jsonl")),
            PositionSeqFloor(app),
            SessionOwnerStore(app),
        )
        val now = System.currentTimeMillis()
        repeat(3) { n ->
            positions.enqueue(session, acct, GeoPoint(StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG, 5.0, null, "gps", now - 1_000L * (3 - n), false))
        }
        // The first value the pending-count flow emits already counts all three.
        assertEquals(3, positions.observePending(acct).first())
        val result = positions.flush(client, acct)
        // All three are sent in one pass and none is quarantined.
        assertEquals(listOf(3, 3, 0), listOf(result.attempted, result.succeeded, result.quarantined))
        assertEquals(0, positions.pendingCount(acct))
    }

    @Test fun aFullQuarantineKeepsTheNewestPointsAndDropsTheOldest() = runBlocking {
        val session = clockIn()
        val quarantine = FilePositionQuarantine(File(app.cacheDir, "quarantine-${UUID.randomUUID()}.jsonl"))
        val positions = PositionOutboxRepository(db.positionOutboxDao(), quarantine, PositionSeqFloor(app), SessionOwnerStore(app))
        val now = System.currentTimeMillis()
        // Earlier passes left the quarantine at its 1000 points.
        quarantine.add(List(1000) { n -> QuarantinedPoint("old-session", n.toLong(), 0.0, 0.0, now - 60_000L, "invalid_on_phone", now - 60_000L) })
        // A fix with a negative speed fails the phone's check and is quarantined.
        positions.enqueue(session, acct, GeoPoint(StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG, 5.0, -1.0, "gps", now, false))

        // The fix with a negative speed is quarantined on the phone and never sent.
        assertEquals(1, positions.flush(client, acct).quarantined)
        val kept = quarantine.load()
        assertEquals(1000, kept.size)
        assertEquals(session, kept.last().sessionId)
        // With the cap at 1000, adding one point drops the oldest: seq 0 goes, seq 1 is now first,
        // and the new point is last.
        assertEquals(1L, kept.first().seq)
    }

    @Test fun logbookEntryWithItsPhotoReachesTheServerAndStaysConfirmedWithItsServerId() = runBlocking {
        clockIn()
        val photo = File(app.cacheDir, "lb-photo.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val deleted = mutableListOf<String>()
        // The resolver opens the real file, and each path passed to the deleter is recorded so the
        // test can check it afterwards.
        val logbook = LogbookEventOutboxRepository(db.logbookEventDao(), { path -> File(path) }, { deleted += it }, app.cacheDir)
        logbook.insertIgnore(
            LogbookEventItem(
                "lb-1", acct, StubServer.SEED_SITE_ID, null, "novedad", "Ronda sin novedad", "Todo en orden", "2025-01-01T10:00:00Z", 1L,
                listOf(LogbookQueuedPhoto(photo.absolutePath, null, 64L, "lbm-1")), null, "PENDING", 0, null, null,
            ),
        )
        // The entry has no session id, but it is sent anyway because the guard is clocked in.
        val result = logbook.flush(client, acct)
        assertEquals(1, result.succeeded)
        val row = logbook.pending(acct).single()
        assertEquals("CONFIRMED", row.syncState)
        // Once sent, the local photo file is passed to the deleter exactly once.
        assertEquals(listOf(photo.absolutePath), deleted)
        val mediaId = row.photos.single().mediaId!!
        val day = (client.listDay(StubServer.SEED_SITE_ID, "2025-01-01") as ApiResult.Ok).value
        // The server's entry for that day lists the uploaded photo as its only attachment.
        assertEquals(listOf(mediaId), day.entries.single { it.id == row.serverEntryId }.attachments.map { it.mediaId })
    }
}
