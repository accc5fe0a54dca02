/*
 * Queues household edits per account and site in household_edit_outbox, with reads oldest first.
 * Each row carries a syncState: claimForSending moves a row from LOCAL or PENDING to SENDING,
 * ATTENTION rows can be dropped per unit, and CONFIRMED rows are purged by confirmation time. A
 * row that was never tried can still be withdrawn.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queue of HouseholdEditEntity rows.
 */
@Dao
interface HouseholdEditDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: HouseholdEditEntity)

    /**
     * Matches the stored row by its primary key; a row that isn't stored changes nothing.
     */
    @Update
    suspend fun update(entity: HouseholdEditEntity)

    @Query("SELECT * FROM household_edit_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
    suspend fun forSite(accountId: String, siteId: String): List<HouseholdEditEntity>

    @Query("SELECT * FROM household_edit_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
    fun observeForSite(accountId: String, siteId: String): Flow<List<HouseholdEditEntity>>

    /**
     * Only ATTENTION rows are removed, so the unit's edits that are still waiting or already
     * confirmed stay.
     */
    @Query("DELETE FROM household_edit_outbox WHERE accountId = ? AND unitId = ? AND syncState = 'ATTENTION'")
    suspend fun deleteAttentionFor(accountId: String, unitId: String): Int

    @Query("SELECT * FROM household_edit_outbox ORDER BY createdAtEpochMs ASC")
    suspend fun all(): List<HouseholdEditEntity>

    @Query("SELECT * FROM household_edit_outbox WHERE clientId = ?")
    suspend fun byClientId(clientId: String): HouseholdEditEntity?

    @Query("UPDATE household_edit_outbox SET syncState = 'SENDING' WHERE clientId = ? AND syncState IN ('LOCAL', 'PENDING')")
    suspend fun claimForSending(clientId: String): Int

    /**
     * Only rows that were never tried are deleted; once attempts is above 0 or the state has moved
     * on, the row stays and 0 is returned.
     */
    @Query("DELETE FROM household_edit_outbox WHERE clientId = ? AND syncState = 'LOCAL' AND attempts = 0")
    suspend fun deleteIfLocal(clientId: String): Int

    @Query("DELETE FROM household_edit_outbox WHERE syncState = 'CONFIRMED' AND confirmedAtEpochMs <= ?")
    suspend fun deleteConfirmedThrough(cutoffEpochMs: Long)
}
