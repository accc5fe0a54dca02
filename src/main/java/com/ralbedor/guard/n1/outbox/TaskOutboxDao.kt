/*
 * Declares Room statements for the task_outbox queue: ignore-on-conflict insert, account-scoped
 * reads oldest first, and deletion by event and account.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queued task completions.
 */
@Dao
interface TaskOutboxDao {
    /**
     * Returns -1 instead of replacing when the key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: TaskOutboxEntity): Long

    @Query("SELECT * FROM task_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<TaskOutboxEntity>>

    @Query("SELECT * FROM task_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pending(accountId: String): List<TaskOutboxEntity>

    /**
     * Returns the number of rows deleted, 0 when nothing matched.
     */
    @Query("DELETE FROM task_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
    suspend fun delete(clientEventId: String, accountId: String): Int
}
