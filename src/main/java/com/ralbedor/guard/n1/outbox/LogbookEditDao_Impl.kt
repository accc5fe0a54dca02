package com.ralbedor.guard.n1.outbox

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending

import com.ralbedor.guard.n1.threads.EntityInsertionBinder
import com.ralbedor.guard.n1.threads.LogbookNoteUpdateAdapter

internal class LogbookEditDao_Impl(val __db: RoomDatabase) {

    val __insertAdapterOfLogbookEditEntity = EntityInsertionBinder<LogbookEditEntity>(4)

    val __updateAdapterOfLogbookEditEntity = LogbookNoteUpdateAdapter<LogbookEditEntity>(2)

    /**
     * Runs in a writable transaction, so a failed update leaves the stored row unchanged.
     */
    public suspend fun update(entity: LogbookEditEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfLogbookEditEntity.handle(_connection, entity)
    }
}
