/*
 * Room queries over parcel_event_outbox. Each query is scoped to one non-empty accountId, so an
 * empty id matches no rows. Selects return rows oldest first by createdAtEpochMs, either once (the
 * suspend methods) or as a Flow that emits again when the table changes.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queue of ParcelEventEntity rows.
 */
@Dao
interface ParcelEventDao {
    /**
     * IGNORE makes a conflicting insert return -1 instead of throwing;
     * ParcelEventOutboxRepository.enqueue reads that as already queued.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: ParcelEventEntity): Long

    @Update
    suspend fun update(entity: ParcelEventEntity)

    @Query("SELECT * FROM parcel_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<ParcelEventEntity>>

    @Query("SELECT * FROM parcel_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pending(accountId: String): List<ParcelEventEntity>

    @Query("SELECT * FROM parcel_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
    suspend fun forSite(accountId: String, siteId: String): List<ParcelEventEntity>

    @Query("SELECT * FROM parcel_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
    fun observeForSite(accountId: String, siteId: String): Flow<List<ParcelEventEntity>>

    /**
     * Fills only rows still lacking a server id, so an id that is already bound is never
     * overwritten. Returns the number of rows changed.
     */
    @Query("UPDATE parcel_event_outbox SET serverParcelId = ? WHERE parcelLocalId = ? AND accountId = ? AND accountId != '' AND serverParcelId IS NULL")
    suspend fun bindServerParcelId(serverParcelId: String, parcelLocalId: String, accountId: String): Int
}
