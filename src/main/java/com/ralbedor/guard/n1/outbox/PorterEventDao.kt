/*
 * Room queries over porter_event_outbox. Selects and deletes are scoped to one non-empty
 * accountId, and selects return rows oldest first. claim and bindServerVisitId change rows in
 * place and return how many rows matched; claim's count tells PorterEventOutboxRepository.flush
 * whether it won the row.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queue of PorterEventEntity rows.
 */
@Dao
interface PorterEventDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: PorterEventEntity): Long

    @Update
    suspend fun update(entity: PorterEventEntity)

    @Query("SELECT * FROM porter_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<PorterEventEntity>>

    @Query("SELECT * FROM porter_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pending(accountId: String): List<PorterEventEntity>

    @Query("SELECT * FROM porter_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
    suspend fun forSite(accountId: String, siteId: String): List<PorterEventEntity>

    @Query("SELECT * FROM porter_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
    fun observeForSite(accountId: String, siteId: String): Flow<List<PorterEventEntity>>

    /**
     * Removes a row only while it is LOCAL and never attempted, or while it is in ATTENTION. A
     * SENDING row, a CONFIRMED row or a LOCAL row that has already been tried stays, and the call
     * returns 0.
     */
    @Query("DELETE FROM porter_event_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != '' AND ((syncState = 'LOCAL' AND attempts = 0) OR syncState = 'ATTENTION')")
    suspend fun deleteIfUnsent(clientEventId: String, accountId: String): Int

    @Query("DELETE FROM porter_event_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
    suspend fun delete(clientEventId: String, accountId: String): Int

    /**
     * Acts as a compare-and-set: when two callers pass the same fromState, only the first update
     * matches and the second gets 0. Unlike the other queries, it is not filtered by accountId.
     */
    @Query("UPDATE porter_event_outbox SET syncState = 'SENDING' WHERE clientEventId = ? AND syncState = ?")
    suspend fun claim(clientEventId: String, fromState: String): Int

    @Query("UPDATE porter_event_outbox SET serverVisitId = ? WHERE visitLocalId = ? AND accountId = ? AND accountId != '' AND serverVisitId IS NULL")
    suspend fun bindServerVisitId(serverVisitId: String, visitLocalId: String, accountId: String): Int
}
