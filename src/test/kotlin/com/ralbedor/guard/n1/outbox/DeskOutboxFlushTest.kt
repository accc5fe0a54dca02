/*
 * Flushes the gate (porter), parcel, post-order acknowledgement, logbook note and logbook edit
 * outboxes against StubServer, then reads the server back over HTTP to confirm what arrived.
 * start() installs the fake keystore, starts the server, trades the seed credentials for a token
 * through an anonymous client and builds an authorized client plus an in-memory database; stop()
 * closes them in reverse. getJson, list and str read server state through that same authorized
 * client. Each test hinges on an order between queues: a visit entry waits for its photo's media
 * id, a collect waits for its receive's parcel id, and a note waits for its entry's server id.
 */
package com.ralbedor.guard.n1.outbox

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ClockInRequest
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.LogbookCreateRequest
import com.ralbedor.guard.n1.api.TokenRequest
import com.ralbedor.guard.n1.api.TokenResponse
import stubkeystore.FakeAndroidKeyStore
import com.ralbedor.guard.n1.evidence.PhotoStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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
import stubserver.StubServer

/** The gate, parcel desk, post-order and logbook-note outboxes' flush against the stub server. */
@RunWith(RobolectricTestRunner::class)
class DeskOutboxFlushTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = StubServer()
    private val acct = StubServer.SEED_GUARD_ID
    private val site = StubServer.SEED_SITE_ID
    private lateinit var db: GuardDatabase
    private lateinit var client: GuardApiClient

    @Before fun start() {
        // Installed at the start of every test, before the server, client or database is created.
        FakeAndroidKeyStore.install()
        server.start(0)
        ApiEndpoints.base = server.baseUrl
        val anon = GuardApiClient(ApiEndpoints.base)
        val body = anon.json.encodeToString(TokenRequest.serializer(), TokenRequest(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD))
        val token = anon.client.newCall(Request.Builder().url(anon.root + "/v1/auth/token").post(body.toRequestBody(anon.media)).build())
            .execute().use { anon.json.decodeFromString(TokenResponse.serializer(), it.body!!.string()).accessToken }
        // Every flush and every getJson call in this class goes through this client, so they all
        // act as the seed guard.
        client = GuardApiClient(ApiEndpoints.base, token)
        db = Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java).allowMainThreadQueries().build()
    }

    @After fun stop() {
        db.close()
        server.stop()
    }

    /**
     * authorize turns the builder into the request sent with the token; the reply must be a JSON
     * object, or parsing throws and the test fails.
     */
    private fun getJson(path: String): JsonObject =
        client.client.newCall(client.authorize(Request.Builder().url(client.root + path))).execute()
            .use { client.json.parseToJsonElement(it.body!!.string()).jsonObject }

    /**
     * getValue throws on a missing key, so an absent list fails the test instead of reading as
     * empty.
     */
    private fun JsonObject.list(key: String) = getValue(key).jsonArray.map { it.jsonObject }

    /**
     * Yields null only when the key is absent.
     */
    private fun JsonObject.str(key: String) = get(key)?.jsonPrimitive?.content

    /**
     * Both kinds take the localId passed in, and the test hands a receive and its collect the same
     * one; only a collect carries the name "Juan Pérez".
     */
    private fun parcel(id: String, kind: String, localId: String, createdAt: Long) = ParcelEventEntity(
        id, acct, site, kind, localId, null, StubServer.SEED_UNIT_ID, null, "Chilexpress", null,
        if (kind == "collect") "Juan Pérez" else null, null, null, null, null, null, null, null, false, null, null,
        "2025-01-01T10:00:00Z", createdAt, "LOCAL", 0, null,
    )

    @Test fun gatePhotoUploadsThenItsEntryAndAParcelReceiveAndCollectReachTheServer() = runBlocking {
        val photos = PhotoStore(app)
        // The saved photo's path, digest and size are copied into the media row, so the queued
        // upload describes exactly these 256 bytes.
        val shot = photos.save(1L, ByteArray(256) { it.toByte() })
        val media = MediaOutboxRepository(db.mediaOutboxDao())
        // The media row points at "visit-1", the same local id the porter entry below uses, which
        // is how the entry finds its photo.
        media.enqueue(MediaOutboxEntity("gm-1", acct, "visit-1", localFilePath = shot.path, capturedAtEpochMs = 1L, sha256 = shot.sha256, sizeBytes = shot.sizeBytes, createdAtEpochMs = 1L, siteId = site))
        val porter = PorterEventOutboxRepository(db.porterEventDao(), media, photos)
        porter.enqueue(
            PorterEventEntity(
                "in-1", acct, site, "check_in", "visit-1", null, "visitor", "rut", "12.345.678-5", "Rosa Díaz", StubServer.SEED_UNIT_ID,
                null, null, null, "2025-01-01T10:00:00Z", 1L, "LOCAL", 0, null, null, "admitted", null, null, null, "visit",
                null, null, null, null, null, null, null, null, false, null,
            ),
        )

        // The entry waits for its photo to be registered, and asks for another pass.
        assertEquals(listOf(0, 1), porter.flush(client, acct).let { listOf(it.attempted, it.retryableFailures) })
        // Uploading the media is a separate queue and flush; only after it succeeds does the media
        // row hold a server mediaId.
        val uploaded = media.flush(acct, GuardMediaTransport(client, app), System.currentTimeMillis())
        assertEquals(1, uploaded.succeeded)
        // The uploaded row is still listed by pending, now carrying its mediaId.
        val mediaId = media.pending(acct).single().mediaId!!
        val bytes = client.client.newCall(client.authorize(Request.Builder().url(client.root + "/v1/media/$mediaId"))).execute().use { it.body!!.bytes() }
        // The server returns the very bytes that were queued, 0 through 255 as signed bytes.
        assertTrue(bytes.contentEquals(ByteArray(256) { it.toByte() }))

        // On the second pass the entry's photo is registered, so the entry is sent.
        assertEquals(1, porter.flush(client, acct).succeeded)
        val visitId = porter.pending(acct).single().serverVisitId!!
        val visit = getJson("/v1/sites/$site/visits?open=true").list("visits").single { it.str("id") == visitId }
        // The server visit carries the uploaded photo as its single attachment.
        assertEquals(listOf(mediaId), visit.list("attachments").map { it.str("mediaId") })

        // A collect waits for its parcel's server id, which the receive hands on once sent.
        val parcels = ParcelEventOutboxRepository(db.parcelEventDao())
        parcels.enqueue(parcel("rcv-1", "receive", "parcel-1", 1L))
        parcels.enqueue(parcel("col-1", "collect", "parcel-1", 2L))
        // First pass: only the receive is attempted, because the collect has no server parcel id
        // yet.
        assertEquals(listOf(1, 1), parcels.flush(client, acct).let { listOf(it.attempted, it.succeeded) })
        // Second pass: the receive has passed its parcel id on, so the collect goes out.
        assertEquals(listOf(1, 1), parcels.flush(client, acct).let { listOf(it.attempted, it.succeeded) })
        // Both rows now carry one and the same server parcel id.
        val parcelId = parcels.pending(acct).map { it.serverParcelId }.distinct().single()!!
        // The server lists that parcel, and only it, as collected.
        assertEquals(listOf(parcelId), getJson("/v1/sites/$site/parcels?status=collected").list("parcels").map { it.str("id") })
    }

    @Test fun postOrderAckAndANoteOnAQueuedLogbookEntryReachTheServer() = runBlocking {
        // The cast throws if the clock-in is refused, failing the test early.
        val session = (client.enterDuty(ClockInRequest(site, StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG, StubServer.SEED_SHIFT_ID, UUID.randomUUID().toString())) as ApiResult.Ok).value.sessionId
        val acks = PostOrderAckOutboxRepository(db.postOrderAckOutboxDao())
        // This acknowledgement has a live session and is due to be sent.
        db.postOrderAckOutboxDao().enqueue(PostOrderAckOutboxEntity("ack-1", "po-1", session, 1_700_000_000_000L, acct, "PENDING", 0, null, null, null))
        // An acknowledgement held for a shift whose clock-in is unconfirmed waits.
        db.postOrderAckOutboxDao().enqueue(PostOrderAckOutboxEntity("ack-2", "po-1", null, 2L, acct, "PENDING", 0, null, null, "shift-x"))
        // Only ack-1 is attempted; ack-2 is skipped rather than counted as a failure.
        assertEquals(listOf(1, 1), acks.flush(client, acct).let { listOf(it.attempted, it.succeeded) })
        // The confirmation time is the queued epoch milliseconds written as an ISO-8601 UTC
        // instant.
        assertEquals("2023-11-14T22:13:20Z", acks.pending().single { it.clientEventId == "ack-1" }.confirmedAt)
        assertNull(acks.pending().single { it.clientEventId == "ack-2" }.confirmedAt)
        // The server now reports the site's current post order as acknowledged.
        assertEquals(true, (client.getCurrentPostOrder(site) as ApiResult.Ok).value.acked)

        val events = LogbookEventOutboxRepository(db.logbookEventDao(), { null }, { }, app.cacheDir)
        events.insertIgnore(LogbookEventItem("lb-1", acct, site, session, "novedad", "Portón", "Quedó abierto", "2025-01-01T10:00:00Z", 1L, emptyList(), null, "PENDING", 0, null, null))
        // The note repository finds its entry's server id through this lookup; while it returns
        // null, the note is held back.
        val notes = LogbookNoteOutboxRepository(db.logbookNoteDao()) { db.logbookEventDao().serverId(it) }
        // The note refers to the entry by its local id "lb-1", not by a server id.
        notes.insertIgnore(LogbookNoteEntity("n-1", acct, "lb-1", null, "followup", "Cerrado a las 11", "2025-01-01T11:00:00Z", 1L, null, "LOCAL", 0, null))
        // The note waits until its entry has a server id.
        assertEquals(0, notes.flush(acct, client::addLogbookNote).attempted)
        // Sending the entry stores its server id, which the lookup above then finds.
        events.flush(client, acct)
        assertEquals(1, notes.flush(acct, client::addLogbookNote).succeeded)
        val note = notes.pending(acct).single()
        // A sent note stays listed by pending, marked CONFIRMED and holding its server note id.
        assertEquals("CONFIRMED", note.syncState)
        val entryId = events.pending(acct).single().serverEntryId
        // The server lists that note, and only it, under the entry's server id.
        assertEquals(listOf(note.serverNoteId), getJson("/v1/logbook/$entryId/notes").list("notes").map { it.str("id") })
    }

    @Test fun anEditSavedWhileAnOlderEditOfTheEntryIsSentStaysQueuedAndGoesOutNext() = runBlocking {
        val session = (client.enterDuty(ClockInRequest(site, StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG, StubServer.SEED_SHIFT_ID, UUID.randomUUID().toString())) as ApiResult.Ok).value.sessionId
        // The entry is created on the server directly, so the edits below have a real entry id to
        // patch.
        val entryId = (client.createLogbookEntry(LogbookCreateRequest("lb-1", session, "novedad", "Portón", "Quedó abierto", capturedAt = "2025-01-01T10:00:00Z")) as ApiResult.Ok).value.id
        val edits = LogbookEditOutboxRepository(db.logbookEditDao())
        edits.save(LogbookEditEntity(entryId, acct, "Portón", "Quedó entreabierto", 1L, "LOCAL", 0, null))
        val newer = LogbookEditEntity(entryId, acct, "Portón", "Cerrado a las 11", 2L, "LOCAL", 0, null)
        // The guard saves a newer edit of the entry while the older one is on its way.
        val first = edits.flush(acct) { id, patch -> client.updateLogbookEntry(id, patch).also { runBlocking { edits.save(newer) } } }

        assertEquals(1, first.succeeded)
        // Confirming the older edit did not erase the newer one, which is left as the only queued
        // edit.
        assertEquals(listOf(newer), edits.pending(acct))
        assertEquals(1, edits.flush(acct, client::updateLogbookEntry).succeeded)
        val day = (client.listDay(site, "2025-01-01") as ApiResult.Ok).value
        // The server ends up with the newer body, so the later edit wins.
        assertEquals("Cerrado a las 11", day.entries.single { it.id == entryId }.body)
    }
}
