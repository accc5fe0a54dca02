package com.ralbedor.guard.n1.outbox

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.threads.ThreadMessageRow
import com.ralbedor.guard.n1.threads.ThreadRow
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuardDatabaseTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val acct = "guard-1"

    private fun fresh(): GuardDatabase =
        Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java).addMigrations(*GuardDatabase.MIGRATIONS).build()

    private fun mark(id: String, runId: String? = null) =
        CheckpointOutboxItem(clientEventId = id, runId = runId, localPatrolId = "p1", checkpointId = "cp-1", createdAtEpochMs = 5L, accountId = acct)

    @Test
    fun opensFreshAtVersion36AndMigratesAVersion7Database() = runBlocking {
        val db = fresh()
        assertEquals(QueueSummary(0, null), db.checkpointOutboxDao().summary())
        db.close()

        // A v7 file with one queued mark: every step 7->36 runs, then Room validates all tables.
        val file = File(app.cacheDir, "v7.db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            for (table in V7_TABLES) {
                old.execSQL("CREATE TABLE `${table.name}` (${table.columns})")
                table.indices.forEach(old::execSQL)
            }
            old.execSQL("INSERT INTO checkpoint_outbox (clientEventId, localPatrolId, checkpointId, createdAtEpochMs, kind, accountId) VALUES ('e1', 'p1', 'cp-1', 5, 'checkpoint_complete', '$acct')")
            old.version = 7
        }
        val migrated = Room.databaseBuilder(app, GuardDatabase::class.java, file.absolutePath)
            .addMigrations(*GuardDatabase.MIGRATIONS).build()
        val repo = CheckpointOutboxRepository(migrated.checkpointOutboxDao())
        assertEquals(listOf(mark("e1")), repo.pending(acct))
        assertEquals(1, repo.bindRunId("p1", "run-9", acct))
        assertEquals("run-9", repo.pending(acct).single().runId)
        migrated.close()
    }

    @Test
    fun eachOutboxKindIsEnqueuedAndReadBack() = runBlocking {
        val db = fresh()
        val checkpoints = CheckpointOutboxRepository(db.checkpointOutboxDao())
        assertTrue(checkpoints.enqueue(mark("c1")))
        assertFalse(checkpoints.enqueue(mark("c1", runId = "other")))
        assertEquals(listOf(mark("c1")), checkpoints.observe(acct).first())
        assertEquals(emptyList<CheckpointOutboxItem>(), checkpoints.pending(""))

        val incidents = IncidentOutboxRepository(db.incidentOutboxDao())
        incidents.enqueue(IncidentOutboxEntity("i1", "incident", "site-1", "Puerta", "abierta", null, "low", "incident", null, null, null, null, null, false, 6L, null, acct, false, "PENDING", 0, null, heldForShiftId = "shift-1"))
        assertTrue(incidents.contains("i1", acct))
        assertEquals("Puerta", incidents.observe(acct).first().single().title)
        db.releaseHeldDuty(acct, "shift-1", "session-1")
        assertEquals(null to "session-1", incidents.pending(acct).single().let { it.heldForShiftId to it.dutySessionId })

        val media = MediaOutboxRepository(db.mediaOutboxDao())
        media.enqueue(MediaOutboxEntity(clientMediaId = "m1", accountId = acct, incidentClientEventId = "i1", localFilePath = "/p.jpg", capturedAtEpochMs = 1L, sha256 = "ab", sizeBytes = 3L, createdAtEpochMs = 2L, siteId = "site-1"))
        assertEquals("m1", media.forOwner("i1", acct).single().clientMediaId)

        val acks = PostOrderAckOutboxRepository(db.postOrderAckOutboxDao())
        acks.dao.enqueue(PostOrderAckOutboxEntity("a1", "order-1", null, 7L, acct, "PENDING", 0, null, null, null))
        acks.dao.confirm("2024-01-01T00:00:00Z", "session-1", "a1", acct)
        assertEquals("2024-01-01T00:00:00Z", acks.pending().single().confirmedAt)

        val tasks = TaskOutboxRepository(db.taskOutboxDao()) { null }
        tasks.enqueue(TaskOutboxItem("t1", "task-1", null, 8L, acct))
        assertEquals("task-1", tasks.pending(acct).single().instanceId)

        val porter = PorterEventOutboxRepository(db.porterEventDao(), media, PhotoStore(app))
        porter.enqueue(PorterEventEntity("v1", acct, "site-1", "check_in", "visit-1", null, "visitor", "rut", "1-9", "Ana", null, null, null, null, "2024-01-01T00:00:00Z", 9L, "LOCAL", 0, null, null, "admitted", null, null, null, "visit", null, null, null, null, null, null, null, null, false, null))
        assertEquals("Ana", porter.forSite(acct, "site-1").single().name)

        val parcels = ParcelEventOutboxRepository(db.parcelEventDao())
        parcels.enqueue(ParcelEventEntity("r1", acct, "site-1", "receive", "parcel-1", null, "101", null, "Chilexpress", null, null, null, null, null, null, null, null, null, false, null, null, "2024-01-01T00:00:00Z", 10L, "LOCAL", 0, null))
        assertEquals("Chilexpress", parcels.pending(acct).single().carrier)

        val residents = ResidentRequestOutboxRepository(db.residentRequestDao())
        residents.enqueue(ResidentRequestEntity("q1", acct, "site-1", "101", null, "Ana", "ana@example.test", "2024-01-01T00:00:00Z", 11L, null, "pending", "LOCAL", 0, null))
        assertEquals("ana@example.test", residents.forSite(acct, "site-1").single().email)

        val photo = LogbookQueuedPhoto(path = "/a.jpg", sha256 = "aa", sizeBytes = 1L, clientMediaId = "lm1")
        val second = LogbookQueuedPhoto(path = "/b.jpg", sha256 = "bb", sizeBytes = 2L, clientMediaId = "lm2")
        val event = LogbookEventItem("l1", acct, "site-1", null, "novedad", "Ronda", "sin novedad", "2024-01-01T00:00:00Z", 12L, listOf(photo, second), null, "LOCAL", 0, null, null)
        val logbook = LogbookEventOutboxRepository(db.logbookEventDao(), { null }, {}, app.cacheDir)
        assertTrue(logbook.insertIgnore(event))
        assertEquals(listOf(event), logbook.pending(acct))

        val notes = LogbookNoteOutboxRepository(db.logbookNoteDao()) { id -> db.logbookEventDao().serverId(id) }
        notes.insertIgnore(LogbookNoteEntity("n1", acct, "l1", null, "comment", "ok", "2024-01-01T00:00:00Z", 13L, null, "LOCAL", 0, null))
        assertEquals("ok", notes.pending(acct).single().body)

        val edits = LogbookEditOutboxRepository(db.logbookEditDao())
        edits.save(LogbookEditEntity("entry-1", acct, "Ronda", "v1", 14L, "LOCAL", 0, null))
        edits.save(LogbookEditEntity("entry-1", acct, "Ronda", "v2", 15L, "LOCAL", 0, null))
        assertEquals("v2", edits.pending(acct).single().body)

        val sos = SosDetailsOutboxRepository(db)
        addSosDetailsOutbox(sos, "i1", acct, "srv-1", "two people", "2024-01-01T00:00:00Z", 16L)
        assertEquals("srv-1", sos.dao.pendingForAccount(acct).single().sosServerId)

        db.residentSosAlertDao().insert(ResidentSosAlertEntity("d1", acct, "site-1", null, "SOS", "go", "sent", 17L, false, null, null, 0, null))
        assertEquals(1, db.residentSosAlertDao().requestAck(acct, "d1", 18L))
        assertEquals(18L, db.residentSosAlertDao().alerts(acct).single().ackCapturedAtEpochMs)

        db.householdEditDao().insert(HouseholdEditEntity("h1", acct, "site-1", "101", "add", null, "{}", null, 19L, "LOCAL", 0, null, null, null))
        assertEquals("h1", db.householdEditDao().forSite(acct, "site-1").single().clientId)

        val positions = db.positionOutboxDao()
        positions.store("s1", positions.nextSeq("s1", 0L), PositionOutboxDao.GeoPointLike(-33.4, -70.6, 5.0, null, "gps", 20L, false))
        assertEquals(listOf(PositionOutboxDao.SessionCount("s1", 1)), positions.observePendingBySession().first())
        assertEquals(1L, positions.oldestForSession("s1", 10).single().seq)

        val threads = db.threadDao()
        threads.putThread(ThreadRow(accountId = acct, threadKey = "central", label = "Central"))
        threads.insert(ThreadMessageRow(localId = "msg-1", accountId = acct, threadKey = "central", fromSide = "guard", kind = "text", body = "hola", quick = null, capturedAt = "2024-01-01T00:00:00Z", capturedAtEpochMs = 21L, state = "QUEUED"))
        assertEquals("Central", threads.thread(acct, "central")?.label)
        assertEquals(1, threads.claim("msg-1", acct))
        assertEquals("SENDING", threads.message(acct, "msg-1")?.state)
        db.close()
    }
}
