/*
 * Keeps queued logbook entries per account, read oldest first by createdAtEpochMs. Rows can be
 * held against a shift, counted per shift, then released onto a duty session. A sent entry keeps
 * its row, so its server id stays available.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queue of LogbookEventEntity rows.
 */
@Dao
interface LogbookEventDao {
    /**
     * IGNORE makes a duplicate key return -1, which insertIgnore reports as false.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: LogbookEventEntity): Long

    @Update
    suspend fun update(entity: LogbookEventEntity)

    @Query("SELECT * FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<LogbookEventEntity>>

    @Query("SELECT * FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pending(accountId: String): List<LogbookEventEntity>

    /**
     * Rows with no hold are left out, so an account with nothing held gets an empty list.
     */
    @Query("SELECT heldForShiftId AS shiftId, COUNT(*) AS rowCount FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' AND heldForShiftId IS NOT NULL GROUP BY heldForShiftId")
    suspend fun heldRows(accountId: String): List<HeldRows>

    @Query("SELECT * FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
    suspend fun forSite(accountId: String, siteId: String): List<LogbookEventEntity>

    @Query("SELECT * FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
    fun observeForSite(accountId: String, siteId: String): Flow<List<LogbookEventEntity>>

    /**
     * Not filtered by account; null when no row matches or the entry has no server id yet.
     */
    @Query("SELECT serverEntryId FROM logbook_event_outbox WHERE clientEventId = ?")
    suspend fun serverId(clientEventId: String): String?

    @Query("DELETE FROM logbook_event_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
    suspend fun delete(clientEventId: String, accountId: String): Int

    /**
     * Moves every row held for shiftId onto sessionId and clears the hold in one statement;
     * returns how many rows changed.
     */
    @Query("UPDATE logbook_event_outbox SET dutySessionId = ?, heldForShiftId = NULL WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?")
    suspend fun releaseHeld(sessionId: String, accountId: String, shiftId: String): Int
}
