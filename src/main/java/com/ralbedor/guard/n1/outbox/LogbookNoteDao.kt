/*
 * Stores queued notes on logbook entries for LogbookNoteOutboxRepository. Both reads return one
 * account's rows oldest first, as a live Flow or a snapshot.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queue of LogbookNoteEntity rows.
 */
@Dao
interface LogbookNoteDao {
    /**
     * A duplicate key returns -1 instead of replacing the stored note.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: LogbookNoteEntity): Long

    @Update
    suspend fun update(entity: LogbookNoteEntity)

    @Query("SELECT * FROM logbook_note_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<LogbookNoteEntity>>

    @Query("SELECT * FROM logbook_note_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pending(accountId: String): List<LogbookNoteEntity>
}
