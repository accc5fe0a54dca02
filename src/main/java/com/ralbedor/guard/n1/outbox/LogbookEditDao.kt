/*
 * Stores queued logbook edits for LogbookEditOutboxRepository. Both reads return one account's
 * rows oldest first; observe is a Flow that re-emits on table changes, pending a one-off snapshot.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queue of LogbookEditEntity rows.
 */
@Dao
interface LogbookEditDao {
    /**
     * REPLACE means a row with the same key overwrites the queued one instead of being dropped.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: LogbookEditEntity)

    @Update
    suspend fun update(entity: LogbookEditEntity)

    @Query("SELECT * FROM logbook_edit_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<LogbookEditEntity>>

    @Query("SELECT * FROM logbook_edit_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pending(accountId: String): List<LogbookEditEntity>
}
