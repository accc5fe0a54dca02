/*
 * Queues incidents and SOS activations in incident_outbox per account. Reads are oldest first,
 * counts by clientEventId tell whether an event is queued or rejected, and rows held for a shift
 * are counted per shift and later released to a duty session. With bare ? placeholders, each
 * parameter binds to the placeholder in the same position.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queued incidents and SOS activations.
 */
@Dao
interface IncidentOutboxDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: IncidentOutboxEntity): Long

    @Query("SELECT * FROM incident_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<IncidentOutboxEntity>>

    @Query("SELECT * FROM incident_outbox ORDER BY createdAtEpochMs ASC")
    fun observeAll(): Flow<List<IncidentOutboxEntity>>

    @Query("SELECT * FROM incident_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pending(accountId: String): List<IncidentOutboxEntity>

    /**
     * Only rows with a heldForShiftId are grouped; the aliases match HeldRows' fields.
     */
    @Query("SELECT heldForShiftId AS shiftId, COUNT(*) AS rowCount FROM incident_outbox WHERE accountId = ? AND accountId != '' AND heldForShiftId IS NOT NULL GROUP BY heldForShiftId")
    suspend fun heldRows(accountId: String): List<HeldRows>

    @Query("DELETE FROM incident_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
    suspend fun delete(clientEventId: String, accountId: String): Int

    @Query("SELECT COUNT(*) FROM incident_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
    suspend fun countByClientEventId(clientEventId: String, accountId: String): Int

    @Query("SELECT COUNT(*) FROM incident_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != '' AND syncState = 'ATTENTION'")
    suspend fun countRejectedByClientEventId(clientEventId: String, accountId: String): Int

    /**
     * The parameter order must follow the placeholders: syncState, then lastError, then
     * clientEventId.
     */
    @Query("UPDATE incident_outbox SET syncState = ?, attempts = attempts + 1, lastError = ? WHERE clientEventId = ?")
    suspend fun recordFailure(syncState: String, lastError: String, clientEventId: String): Int

    /**
     * Sets the session and clears the hold in one statement, so heldRows no longer counts a
     * released row.
     */
    @Query("UPDATE incident_outbox SET dutySessionId = ?, heldForShiftId = NULL WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?")
    suspend fun releaseHeld(sessionId: String, accountId: String, shiftId: String): Int
}
