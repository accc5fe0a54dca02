/*
 * Exercises ThreadRepository against a StubSession whose in-memory database backs the repository.
 * It covers text, location and document messages, reading the Central thread back after a
 * live-stream signal, reactions, edits, forwarding, deletion, the inbox, merged server reactions
 * and the refresh worker. Queued messages reach the server only through flush or flushPhotos.
 * queuedPdf queues a document message with its file. store registers, uploads and completes that
 * file, so each test chooses when the media counts as stored.
 */
package com.ralbedor.guard.n1.threads

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.MediaRegisterRequest
import com.ralbedor.guard.n1.api.MediaRegisterResponse
import com.ralbedor.guard.n1.api.ThreadMessageDto
import com.ralbedor.guard.n1.api.ThreadReactionDto
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.outbox.MediaOutboxEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ThreadRepositoryTest {
    private val s = StubSession(ApplicationProvider.getApplicationContext())
    private val repo by lazy { ThreadRepository(s.db.threadDao(), s.db.mediaOutboxDao()) }
    /**
     * One capture time for the whole test; the second send adds 1 ms so the two sends have
     * distinct times.
     */
    private val now = System.currentTimeMillis()

    @Before fun start() { s.start() }

    @After fun stop() = s.stop()

    /** Text and location sent in the Central thread; Central's reply is read after the stream signals it. */
    @Test fun sentMessagesAndTheReplyAreReadBackAfterAStreamSignal() = runBlocking {
        val api = s.api()
        repo.send(s.accountId, ThreadRef.Central, Draft.Text("Ronda sin novedad"), null, now, null, null)
        repo.send(s.accountId, ThreadRef.Central, Draft.Location(-33.4372, -70.6506, 8.0), null, now + 1, null, null)
        // The one flush delivers both queued messages.
        assertEquals(2, repo.flush(api, s.accountId).succeeded)

        // Listens to the live stream in the background with a 10 s limit. The peer message is
        // posted only after the stream reports Connected, so the Moved signal it causes cannot
        // arrive before anyone is listening.
        val signal = async(Dispatchers.IO) {
            withTimeout(10_000) {
                ThreadLive.signals({ api })
                    .onEach { if (it == ThreadSignal.Connected) s.server.peerMessage("guard", "me", "Recibido, gracias") }
                    .first { it is ThreadSignal.Moved }
            }
        }
        assertEquals(ThreadSignal.Moved(ThreadRef.Central), signal.await())
        // The signal only names the thread; refresh fetches its messages into the local copy.
        assertTrue(repo.refresh(api, s.accountId, ThreadRef.Central))

        val rows = repo.messages(s.accountId, ThreadRef.Central)
        // Sequence numbers 1 and 2 are the guard's two sends and 3 is Central's reply; the
        // location message has an empty body but keeps its latitude.
        assertEquals(listOf(1L, 2L, 3L), rows.map { it.seq })
        assertEquals(listOf("guard", "guard", "peer"), rows.map { it.fromSide })
        assertEquals(listOf("Ronda sin novedad", "", "Recibido, gracias"), rows.map { it.body })
        assertEquals(-33.4372, rows[1].lat!!, 0.0)
        // After the flush and the refresh, every row, the guard's own sends included, is in the
        // SENT state.
        assertTrue(rows.all { it.state == RowState.SENT.name })

        // Marking read up to seq 3, the reply, stores 3 as the guard's read position on the thread
        // row.
        assertTrue(repo.markRead(api, s.accountId, ThreadRef.Central, 3))
        assertEquals(3L, s.db.threadDao().thread(s.accountId, ThreadRef.Central.key)!!.guardReadSeq)
    }

    /** A PDF waits for its file to be stored, then goes with its media id and its media is marked linked. */
    @Test fun mediaMessageWaitsForItsStoredFileThenIsSentAndLinked() = runBlocking {
        val api = s.api()
        val (row, file) = queuedPdf("informe")
        // While its media row is not stored, the document is held back by both flush paths, and
        // nothing is attempted.
        assertEquals(0, repo.flush(api, s.accountId).attempted)
        assertEquals(0, repo.flushPhotos(api, s.accountId).attempted)

        val media = s.db.mediaOutboxDao().forOwner(s.accountId, row.localId).single()
        // The file is registered, uploaded and completed on the server, and the outbox row is then
        // marked stored with the media id the server returned.
        s.db.mediaOutboxDao().update(media.copy(state = "stored", mediaId = store(api, media, file)))
        // Now flushPhotos sends the message with that media id.
        assertEquals(1, repo.flushPhotos(api, s.accountId).succeeded)

        assertEquals("linked", s.db.mediaOutboxDao().forOwner(s.accountId, row.localId).single().state)
        // The server's page for Central holds a single message: a document whose body is the file
        // name and whose media id matches the outbox row.
        val sent = (api.threadPage(ThreadRef.Central.path) as ApiResult.Ok).value.messages.single()
        assertEquals("document" to "informe.pdf", sent.kind to sent.body)
        assertEquals(s.db.mediaOutboxDao().forOwner(s.accountId, row.localId).single().mediaId, sent.mediaId)
    }

    /** A PDF whose first send failed while offline is sent by the next flush, and its media is marked linked. */
    @Test fun mediaMessageSentByFlushAfterAnOfflineTryIsLinked() = runBlocking {
        val api = s.api()
        val (row, file) = queuedPdf("acta")
        val media = s.db.mediaOutboxDao().forOwner(s.accountId, row.localId).single()
        s.db.mediaOutboxDao().update(media.copy(state = "stored", mediaId = store(api, media, file)))

        // The server is gone for the first send: the message keeps its media id and stays queued.
        s.server.stop()
        assertEquals(1, repo.flushPhotos(api, s.accountId).retryableFailures)
        s.server.start(s.server.port)
        // The plain flush sends the message that flushPhotos left queued, and the media is also
        // marked linked on this path.
        assertEquals(1, repo.flush(api, s.accountId).succeeded)

        assertEquals("linked", s.db.mediaOutboxDao().forOwner(s.accountId, row.localId).single().state)
    }

    /** A PDF named [word].pdf queued in Central's thread, with its file. */
    private suspend fun queuedPdf(word: String): Pair<ThreadMessageRow, File> {
        // Each document's bytes include its word, so each file is different.
        val bytes = "%PDF-1.4 $word".encodeToByteArray()
        val file = File.createTempFile("doc", ".pdf").apply { writeBytes(bytes) }
        // %02x turns each byte into two lower-case hex digits, so the 32-byte SHA-256 digest
        // becomes 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return repo.sendDocument(s.accountId, ThreadRef.Central, CapturedPhoto(file.path, sha, now, bytes.size.toLong()),
            "$word.pdf", StubServer.SEED_SITE_ID, null, now, null) to file
    }

    /** Registers, uploads and completes [file] at the thread, as the media outbox does. */
    private fun store(api: GuardApiClient, m: MediaOutboxEntity, file: File): String {
        // The registration carries the outbox row's own site, client media id, type, size and
        // hash, so the server's media matches the queued message.
        val req = MediaRegisterRequest(m.siteId, m.clientMediaId, m.mimeType, m.sizeBytes, m.sha256, "2026-01-01T00:00:00Z")
        // Posted to Central's media path with a bearer token, because here the test itself does
        // the media outbox's work.
        val reg = api.client.newCall(Request.Builder().url(api.root + "/v1/threads/guard/me/media")
            .header("Authorization", "Bearer ${api.accessToken}")
            .post(api.json.encodeToString(MediaRegisterRequest.serializer(), req).toRequestBody(api.media)).build())
            .execute().use { api.json.decodeFromString(MediaRegisterResponse.serializer(), it.body!!.string()) }
        // The upload must succeed before completion is posted; the completion response is closed
        // without being read.
        assertTrue(api.uploadMedia(reg.uploadUrl!!, file, m.mimeType) is ApiResult.Ok)
        api.client.newCall(Request.Builder().url(api.root + "/v1/media/${reg.mediaId}/complete")
            .header("Authorization", "Bearer ${api.accessToken}").post("{}".toRequestBody(api.media)).build()).execute().close()
        return reg.mediaId
    }

    /** A sent message is reacted to (a second tap clears it), edited, forwarded to a unit and deleted for everyone. */
    @Test fun sentMessageIsReactedEditedForwardedAndDeleted() = runBlocking {
        val api = s.api()
        val row = repo.send(s.accountId, ThreadRef.Central, Draft.Text("Portón abierto"), null, now, null, null)
        repo.flush(api, s.accountId)
        suspend fun stored() = repo.messages(s.accountId, ThreadRef.Central).single()

        // The first tap stores one reaction, and the second tap with the same emoji clears the
        // field to an empty string.
        assertEquals(ChangeResult.Done, repo.react(api, s.accountId, ThreadRef.Central, row.localId, "👍"))
        assertEquals("👍:1:1", stored().reactions)
        repo.react(api, s.accountId, ThreadRef.Central, row.localId, "👍")
        assertEquals("", stored().reactions)

        assertEquals(ChangeResult.Done, repo.edit(api, s.accountId, ThreadRef.Central, row.localId, "Portón cerrado"))
        assertEquals("Portón cerrado", stored().body)
        val unit = ThreadRef.Unit(StubServer.SEED_UNIT_ID)
        assertEquals(ChangeResult.Done, repo.forward(api, s.accountId, ThreadRef.Central, row.localId, unit, null, now))
        // The forwarded copy lands in the unit's thread with the edited text and its forwarded
        // flag set.
        assertEquals("Portón cerrado" to true, repo.messages(s.accountId, unit).single().let { it.body to it.forwarded })

        assertEquals(ChangeResult.Done, repo.deleteForEveryone(api, s.accountId, ThreadRef.Central, row.localId))
        assertTrue(stored().deleted)
        // Once the message is deleted for everyone, an edit comes back Rejected with
        // message_deleted.
        assertEquals(ChangeResult.Rejected("message_deleted"), repo.edit(api, s.accountId, ThreadRef.Central, row.localId, "otra"))
    }

    /** The inbox stores the site's unit threads and drops unit threads of another site. */
    @Test fun inboxKeepsOnlyTheSitesUnitThreads() = runBlocking {
        // A unit thread for another site is stored before the refresh; refreshInbox must remove
        // it.
        s.db.threadDao().putThread(ThreadRow(s.accountId, "unit:old", siteId = "site-2", label = "Depto 9"))
        assertTrue(repo.refreshInbox(s.api(), s.accountId))
        assertNull(s.db.threadDao().thread(s.accountId, "unit:old"))
        // The seed unit's thread is stored under its unit: key with the label from the server.
        assertEquals("Depto 101", s.db.threadDao().thread(s.accountId, "unit:${StubServer.SEED_UNIT_ID}")!!.label)
    }

    /** Reactions stored from the server show on the message. */
    @Test fun storedReactionsShowOnTheMessage() = runBlocking {
        val row = repo.send(s.accountId, ThreadRef.Central, Draft.Text("Portón abierto"), null, now, null, null)
        // The server copy is matched to the local row through clientMessageId. Of its two
        // reactions, the mapped message shows only 👍 with count 2 and mine set.
        repo.mergeChange(s.accountId, ThreadMessageDto(id = "m1", seq = 1, from = "guard", kind = "text", body = "Portón abierto",
            capturedAt = row.capturedAt, createdAt = row.capturedAt, clientMessageId = row.localId,
            reactions = listOf(ThreadReactionDto("👍", 2, mine = true), ThreadReactionDto("🎉", 1))))
        val stored = repo.messages(s.accountId, ThreadRef.Central).single()
        assertEquals(listOf(ReactionUi("👍", 2, true)), ThreadUiMapper.message(stored, null, ThreadRef.Central).reactions)
    }

    /** The refresh worker reads the pushed thread into the local copy. */
    @Test fun refreshWorkerReadsTheThread() = runBlocking {
        s.server.peerMessage("guard", "me", "¿Todo bien en portería?")
        // The worker receives the thread key guard:me in its input data and runs directly with
        // StubSession.params.
        val result = ThreadRefreshWorker(s.app, StubSession.params(workDataOf("thread" to "guard:me"))).doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        // single holds because the peer's message is the only one in this test.
        assertEquals("¿Todo bien en portería?", repo.messages(s.accountId, ThreadRef.Central).single().body)
    }
}
