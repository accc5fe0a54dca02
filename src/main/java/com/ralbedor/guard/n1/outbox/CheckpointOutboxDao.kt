/*
 * Keeps the checkpoint_outbox queue of checkpoint marks and round closes. Inserts skip rows that
 * clash on a key, reads return rows oldest first by createdAtEpochMs, and updates and deletes
 * report how many rows they changed. Every account-scoped query also requires accountId != '', so
 * rows stored with an empty account are reached only by summary, all and observeAll. A close is a
 * row whose action is 'complete'; the other rows of a localPatrolId are its marks.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queued checkpoint marks and round closes, one row per client event.
 */
@Dao
interface CheckpointOutboxDao {
    /**
     * With IGNORE a clashing row is skipped and the stored one is kept; the returned row id is
     * then -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: CheckpointOutboxEntity): Long

    /**
     * attempts is added to, not set: passing 1 counts one more try, and passing 0 changes only the
     * state and the error.
     */
    @Query("UPDATE checkpoint_outbox SET syncState = :syncState, lastError = :lastError, attempts = attempts + :attempts WHERE clientEventId = :clientEventId AND accountId = :accountId AND accountId != ''")
    suspend fun recordFailure(clientEventId: String, accountId: String, syncState: String, lastError: String, attempts: Int): Int

    /**
     * Covers every account; on an empty table COUNT is 0 and MIN yields NULL.
     */
    @Query("SELECT COUNT(*) AS count, MIN(createdAtEpochMs) AS oldestEpochMs FROM checkpoint_outbox")
    suspend fun summary(): QueueSummary

    @Query("SELECT * FROM checkpoint_outbox ORDER BY createdAtEpochMs ASC")
    suspend fun all(): List<CheckpointOutboxEntity>

    @Query("SELECT * FROM checkpoint_outbox ORDER BY createdAtEpochMs ASC")
    fun observeAll(): Flow<List<CheckpointOutboxEntity>>

    @Query("SELECT * FROM checkpoint_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<CheckpointOutboxEntity>>

    @Query("SELECT * FROM checkpoint_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pending(accountId: String): List<CheckpointOutboxEntity>

    @Query("UPDATE checkpoint_outbox SET heldForShiftId = NULL WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?")
    suspend fun releaseHeld(accountId: String, shiftId: String): Int

    @Query("DELETE FROM checkpoint_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
    suspend fun delete(clientEventId: String, accountId: String): Int

    /**
     * Counts the patrol's queued marks and leaves out its close.
     */
    @Query("SELECT COUNT(*) FROM checkpoint_outbox WHERE accountId = ? AND accountId != '' AND localPatrolId = ? AND action != 'complete'")
    suspend fun countOpenMarks(accountId: String, localPatrolId: String): Int

    /**
     * Undoes recordFailure for one row: it goes back to PENDING with no error and zero attempts.
     */
    @Query("UPDATE checkpoint_outbox SET syncState = 'PENDING', lastError = NULL, attempts = 0 WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
    suspend fun requeue(clientEventId: String, accountId: String): Int

    @Query("SELECT * FROM checkpoint_outbox WHERE accountId = ? AND accountId != '' AND localPatrolId = ? AND action = 'complete' LIMIT 1")
    suspend fun closeFor(accountId: String, localPatrolId: String): CheckpointOutboxEntity?

    @Query("UPDATE checkpoint_outbox SET syncState = 'ATTENTION', lastError = ?, attempts = attempts + 1 WHERE localPatrolId = ? AND runId IS NULL AND accountId = ? AND accountId != ''")
    suspend fun markUnbound(lastError: String, localPatrolId: String, accountId: String): Int

    /**
     * Rows that already have a runId keep it; the result is how many rows were bound.
     */
    @Query("UPDATE checkpoint_outbox SET runId = ? WHERE localPatrolId = ? AND runId IS NULL AND accountId = ? AND accountId != ''")
    suspend fun bindRunId(runId: String, localPatrolId: String, accountId: String): Int
}
