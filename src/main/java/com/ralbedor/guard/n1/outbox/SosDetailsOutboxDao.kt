/*
 * Declares Room statements over sos_details_outbox: insert, account-ordered reads, deletion of
 * answered entries, error counting, and binding the SOS server id to entries queued before it was
 * known.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queued SOS details.
 */
@Dao
interface SosDetailsOutboxDao {
    /**
     * ABORT makes a duplicate id fail with an error.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: SosDetailsOutboxEntity)

    @Query("SELECT * FROM sos_details_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<SosDetailsOutboxEntity>>

    @Query("SELECT * FROM sos_details_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pendingForAccount(accountId: String): List<SosDetailsOutboxEntity>

    /**
     * Deletes the entry; returns 1 when it existed for this account, 0 otherwise.
     */
    @Query("DELETE FROM sos_details_outbox WHERE id = ? AND accountId = ? AND accountId != ''")
    suspend fun updateAnswer(id: String, accountId: String): Int

    @Query("UPDATE sos_details_outbox SET attempts = attempts + 1, lastError = ? WHERE id = ? AND accountId = ? AND accountId != ''")
    suspend fun updateError(lastError: String, id: String, accountId: String): Int

    /**
     * Fills the server id on every entry of that SOS that still lacks one; an id already set is
     * kept.
     */
    @Query("UPDATE sos_details_outbox SET sosServerId = ? WHERE sosClientEventId = ? AND accountId = ? AND accountId != '' AND sosServerId IS NULL")
    suspend fun bindServerId(sosServerId: String, sosClientEventId: String, accountId: String): Int
}
