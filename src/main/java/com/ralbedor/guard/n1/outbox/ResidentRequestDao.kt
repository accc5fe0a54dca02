/*
 * Declares Room access to resident_request_outbox: insert, whole-row update, and account-scoped
 * reads, optionally narrowed to one site, all oldest createdAtEpochMs first.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queue of ResidentRequestEntity rows.
 */
@Dao
interface ResidentRequestDao {
    /**
     * IGNORE returns -1 when the key already exists, which the repository turns into false.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: ResidentRequestEntity): Long

    /**
     * Updates by primary key; flush uses it to record CONFIRMED, LOCAL or ATTENTION.
     */
    @Update
    suspend fun update(entity: ResidentRequestEntity)

    @Query("SELECT * FROM resident_request_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<ResidentRequestEntity>>

    /**
     * Returns every row of the account, sent ones included; flush picks the sendable ones.
     */
    @Query("SELECT * FROM resident_request_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pending(accountId: String): List<ResidentRequestEntity>

    @Query("SELECT * FROM resident_request_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
    suspend fun forSite(accountId: String, siteId: String): List<ResidentRequestEntity>

    @Query("SELECT * FROM resident_request_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
    fun observeForSite(accountId: String, siteId: String): Flow<List<ResidentRequestEntity>>
}
