/*
 * Room DAO for the threads and thread_messages tables, and every query filters by accountId. A
 * message row moves from QUEUED to SENDING through claim, so only one flush can take it. Inserts
 * replace on conflict, so storing a row again overwrites it.
 */
package com.ralbedor.guard.n1.threads

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import androidx.room.Update

/** Local threads and their messages, scoped per account. */
@Dao
interface ThreadDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putThread(t: ThreadRow)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(m: ThreadMessageRow)

    @Update
    suspend fun update(m: ThreadMessageRow)

    @Query("SELECT * FROM threads WHERE accountId = ? AND threadKey = ?")
    suspend fun thread(accountId: String, threadKey: String): ThreadRow?

    @Query("SELECT threadKey FROM threads WHERE accountId = ? AND threadId = ?")
    suspend fun threadKeyOf(accountId: String, threadId: String): String?

    @Query("DELETE FROM threads WHERE accountId = ? AND threadKey LIKE 'unit:%' AND (siteId IS NULL OR siteId != ?)")
    suspend fun deleteUnitThreadsNotAt(accountId: String, siteId: String)

    /**
     * Rows come out oldest capture first, the order in which ThreadRepository sends them.
     */
    @Query("SELECT * FROM thread_messages WHERE accountId = ? AND accountId != '' AND state = ? ORDER BY capturedAtEpochMs")
    suspend fun inState(accountId: String, state: String): List<ThreadMessageRow>

    /**
     * SENDING rows count as well as QUEUED ones, so a message a flush has claimed but not finished
     * still counts as waiting; the Flow emits again when the table changes.
     */
    @Query("SELECT COUNT(*) FROM thread_messages WHERE accountId = ? AND accountId != '' AND state IN ('QUEUED', 'SENDING')")
    fun observeQueuedCount(accountId: String): Flow<Int>

    /**
     * Returns 1 when this caller moved the row from QUEUED to SENDING, and 0 when the row is gone
     * or another flush claimed it first.
     */
    @Query("UPDATE thread_messages SET state = 'SENDING' WHERE localId = ? AND accountId = ? AND state = 'QUEUED'")
    suspend fun claim(localId: String, accountId: String): Int

    @Query("DELETE FROM thread_messages WHERE localId = ? AND accountId = ?")
    suspend fun delete(localId: String, accountId: String): Int

    @Query("SELECT * FROM thread_messages WHERE accountId = ? AND localId = ?")
    suspend fun message(accountId: String, localId: String): ThreadMessageRow?

    @Query("SELECT * FROM (SELECT * FROM thread_messages WHERE accountId = ? AND threadKey = ? ORDER BY seq IS NULL DESC, seq DESC, capturedAtEpochMs DESC LIMIT ?) ORDER BY seq IS NULL, seq, capturedAtEpochMs")
    suspend fun recent(accountId: String, threadKey: String, limit: Int): List<ThreadMessageRow>

    @Query("SELECT * FROM threads WHERE accountId = ? ORDER BY threadKey")
    suspend fun threads(accountId: String): List<ThreadRow>

    @Query("DELETE FROM threads WHERE accountId = ? AND threadKey LIKE 'unit:%'")
    suspend fun deleteUnitThreads(accountId: String)
}
