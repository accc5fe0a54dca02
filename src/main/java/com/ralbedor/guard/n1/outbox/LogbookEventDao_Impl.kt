package com.ralbedor.guard.n1.outbox

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending

import com.ralbedor.guard.n1.threads.EntityInsertionBinder
import com.ralbedor.guard.n1.threads.LogbookNoteUpdateAdapter

@Suppress("UNCHECKED_CAST")
internal class LogbookEventDao_Impl(val __db: RoomDatabase) {

    val __insertAdapterOfLogbookEventEntity = EntityInsertionBinder<LogbookEventEntity>(5)

    val __updateAdapterOfLogbookEventEntity = LogbookNoteUpdateAdapter<LogbookEventEntity>(3)

    /**
     * Runs in a writable transaction, so a failed update leaves the stored row unchanged.
     */
    public suspend fun update(entity: LogbookEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfLogbookEventEntity.handle(_connection, entity)
    }
}
