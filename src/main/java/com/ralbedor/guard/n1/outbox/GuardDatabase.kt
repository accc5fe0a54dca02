/*
 * Builds the one Room database that holds the offline outbox queues and the local chat copy, and
 * upgrades older installs to version 36. Callers reach it through get, which creates it once and
 * caches it in instance. Room implements each abstract DAO accessor. Upgrades run the MIGRATIONS
 * ladder in version order, and releaseHeldDuty groups four DAO updates into a single transaction.
 */
package com.ralbedor.guard.n1.outbox

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.room.withTransaction
import com.ralbedor.guard.n1.threads.ThreadDao
import com.ralbedor.guard.n1.threads.ThreadMessageRow
import com.ralbedor.guard.n1.threads.ThreadRow

/**
 * Base de dades Room de les cues offline (outbox) i del xat local.
 * Cada canvi d'esquema té la seva migració a [MIGRATIONS].
 */
@Database(
    entities = [
        IncidentOutboxEntity::class,
        TaskOutboxEntity::class,
        CheckpointOutboxEntity::class,
        PositionOutboxEntity::class,
        LogbookEventEntity::class,
        PostOrderAckOutboxEntity::class,
        PorterEventEntity::class,
        ParcelEventEntity::class,
        MediaOutboxEntity::class,
        ResidentSosAlertEntity::class,
        SosDetailsOutboxEntity::class,
        LogbookNoteEntity::class,
        LogbookEditEntity::class,
        ThreadRow::class,
        ThreadMessageRow::class,
        ResidentRequestEntity::class,
        HouseholdEditEntity::class,
    ],
    version = 36,
    exportSchema = true,
)
/**
 * The version in the annotation must equal the endVersion of the last MIGRATIONS entry, which is
 * 36. If it is raised without adding a step, upgrading installs have no path, and Room fails to
 * open the database, because only downgrades fall back to wiping it.
 */
abstract class GuardDatabase : RoomDatabase() {
    abstract fun incidentOutboxDao(): IncidentOutboxDao
    abstract fun taskOutboxDao(): TaskOutboxDao
    abstract fun checkpointOutboxDao(): CheckpointOutboxDao
    abstract fun positionOutboxDao(): PositionOutboxDao
    abstract fun logbookEventDao(): LogbookEventDao
    abstract fun postOrderAckOutboxDao(): PostOrderAckOutboxDao
    abstract fun porterEventDao(): PorterEventDao
    abstract fun parcelEventDao(): ParcelEventDao
    abstract fun mediaOutboxDao(): MediaOutboxDao
    abstract fun residentSosAlertDao(): ResidentSosAlertDao
    abstract fun sosDetailsOutboxDao(): SosDetailsOutboxDao
    abstract fun logbookNoteDao(): LogbookNoteDao
    abstract fun logbookEditDao(): LogbookEditDao
    abstract fun threadDao(): ThreadDao
    abstract fun residentRequestDao(): ResidentRequestDao
    abstract fun householdEditDao(): HouseholdEditDao

    /**
     * Hands every row held for [shiftId] to the session the server opened for it, in one
     * transaction: checkpoints lose the hold, incidents, logbook events and post-order acks take
     * [sessionId].
     */
    suspend fun releaseHeldDuty(accountId: String, shiftId: String, sessionId: String) {
        // withTransaction commits only if all four calls return. An exception in any of them rolls
        // back the ones already run, so no table is left released while the others are still held.
        withTransaction {
            checkpointOutboxDao().releaseHeld(accountId, shiftId)
            incidentOutboxDao().releaseHeld(sessionId, accountId, shiftId)
            logbookEventDao().releaseHeld(sessionId, accountId, shiftId)
            postOrderAckOutboxDao().releaseHeld(sessionId, accountId, shiftId)
        }
    }

    companion object {
        @Volatile
        @JvmField
        var instance: GuardDatabase? = null

        /**
         * Double-checked locking: the fast path returns the cached instance without locking. The
         * second null check inside synchronized stops two threads that both saw null from building
         * two databases. applicationContext is used so that the database does not keep the
         * caller's Activity or Service alive.
         */
        fun get(context: Context): GuardDatabase = instance ?: synchronized(this) {
            // On a downgrade Room drops and recreates every table, so any queued rows that were
            // not yet sent are lost. On an upgrade only the steps in MIGRATIONS are used, and a
            // version with no step makes opening the database fail.
            instance ?: Room.databaseBuilder(
                context = context.applicationContext,
                klass = GuardDatabase::class.java,
                name = "sc_guard_n4.db",
            ).addMigrations(*MIGRATIONS)
                .fallbackToDestructiveMigrationOnDowngrade(dropAllTables = true)
                .build()
                .also { database -> instance = database }
        }

        // Escala de migracions, una per versió (v1 -> v36).
        @JvmField
        val MIGRATIONS: Array<Migration> = arrayOf(
            VersionedOutboxMigration(1, 2, 0),
            VersionedOutboxMigration(2, 3, 21),
            VersionedOutboxMigration(3, 4, 28),
            VersionedOutboxMigration(4, 5, 29),
            OutboxTableMigration(5, 6, 0),
            OutboxTableMigration(6, 7, 1),
            OutboxTableMigration(7, 8, 2),
            OutboxTableMigration(8, 9, 3),
            OutboxTableMigration(9, 10, 4),
            VersionedOutboxMigration(10, 11, 1),
            VersionedOutboxMigration(11, 12, 2),
            VersionedOutboxMigration(12, 13, 3),
            VersionedOutboxMigration(13, 14, 4),
            VersionedOutboxMigration(14, 15, 5),
            VersionedOutboxMigration(15, 16, 6),
            VersionedOutboxMigration(16, 17, 7),
            VersionedOutboxMigration(17, 18, 8),
            VersionedOutboxMigration(18, 19, 9),
            VersionedOutboxMigration(19, 20, 10),
            VersionedOutboxMigration(20, 21, 11),
            VersionedOutboxMigration(21, 22, 12),
            VersionedOutboxMigration(22, 23, 13),
            VersionedOutboxMigration(23, 24, 14),
            VersionedOutboxMigration(24, 25, 15),
            VersionedOutboxMigration(25, 26, 16),
            VersionedOutboxMigration(26, 27, 17),
            VersionedOutboxMigration(27, 28, 18),
            VersionedOutboxMigration(28, 29, 19),
            VersionedOutboxMigration(29, 30, 20),
            VersionedOutboxMigration(30, 31, 22),
            VersionedOutboxMigration(31, 32, 23),
            VersionedOutboxMigration(32, 33, 24),
            VersionedOutboxMigration(33, 34, 25),
            VersionedOutboxMigration(34, 35, 26),
            VersionedOutboxMigration(35, 36, 27),
        )
    }
}
