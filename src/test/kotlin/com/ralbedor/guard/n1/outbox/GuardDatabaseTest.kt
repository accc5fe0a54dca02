/*
 * Opens a fresh GuardDatabase with every migration registered, then builds a version-7 file from
 * V7_TABLES using the platform SQLite API and lets Room migrate it. The queued checkpoint mark in
 * that old file must come through the migrations unchanged and still be usable by
 * CheckpointOutboxRepository.
 */
package com.ralbedor.guard.n1.outbox

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuardDatabaseTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val acct = "guard-1"

    private fun fresh(): GuardDatabase =
        Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java).addMigrations(*GuardDatabase.MIGRATIONS).build()

    /**
     * The defaults match the row written into the old file, so an equality check proves each field
     * survived.
     */
    private fun mark(id: String, runId: String? = null) =
        CheckpointOutboxItem(clientEventId = id, runId = runId, localPatrolId = "p1", checkpointId = "cp-1", createdAtEpochMs = 5L, accountId = acct)

    @Test
    fun opensFreshAtVersion36AndMigratesAVersion7Database() = runBlocking {
        val db = fresh()
        // An empty database reports a zero count and a null second field.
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
            // Setting the SQLite user version to 7 makes Room treat the file as schema 7 and run
            // each migration from there.
            old.version = 7
        }
        // File-backed rather than in-memory, so Room opens the file written above.
        val migrated = Room.databaseBuilder(app, GuardDatabase::class.java, file.absolutePath)
            .addMigrations(*GuardDatabase.MIGRATIONS).build()
        val repo = CheckpointOutboxRepository(migrated.checkpointOutboxDao())
        // The migrated row comes back with a null runId, equal to mark("e1").
        assertEquals(listOf(mark("e1")), repo.pending(acct))
        // Exactly one row matches patrol "p1" for this account and is bound to the run.
        assertEquals(1, repo.bindRunId("p1", "run-9", acct))
        assertEquals("run-9", repo.pending(acct).single().runId)
        migrated.close()
    }

}
