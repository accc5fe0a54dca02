package com.ralbedor.guard.n1.outbox

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import com.ralbedor.guard.n1.threads.EntityInsertionBinder
import com.ralbedor.guard.n1.threads.LogbookNoteUpdateAdapter

class ParcelEventDao_Impl(database: RoomDatabase) {
    val __db: RoomDatabase = database
    val __insertAdapterOfParcelEventEntity = EntityInsertionBinder(8)
    val __updateAdapterOfParcelEventEntity = LogbookNoteUpdateAdapter(6)

    /**
     * Runs as a write (not read-only) inside a transaction, so the update commits or rolls back as
     * one unit.
     */
    suspend fun update(entity: ParcelEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfParcelEventEntity.handle(_connection, entity)
    }
}
