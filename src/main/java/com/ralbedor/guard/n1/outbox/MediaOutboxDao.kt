/*
 * Tracks each queued photo through its states; the media flush reads pending, updates rows as they
 * advance, and marks them linked once attached. The incident outbox sets the link path after its
 * incident is sent.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Photos queued for upload, one row per client media id.
 */
@Dao
interface MediaOutboxDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(row: MediaOutboxEntity): Long

    @Update
    suspend fun update(row: MediaOutboxEntity)

    /**
     * Only rows in stored change, so a repeated call, or ids still travelling, leaves rows
     * untouched.
     */
    @Query("UPDATE media_outbox SET state = 'linked', lastError = NULL WHERE accountId = :accountId AND mediaId IN (:mediaIds) AND state = 'stored'")
    suspend fun markLinked(accountId: String, mediaIds: List<String>)

    @Query("SELECT * FROM media_outbox WHERE accountId = :accountId AND incidentClientEventId = :incidentClientEventId")
    suspend fun forOwner(accountId: String, incidentClientEventId: String): List<MediaOutboxEntity>

    @Query("SELECT * FROM media_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<MediaOutboxEntity>>

    @Query("SELECT * FROM media_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    suspend fun pending(accountId: String): List<MediaOutboxEntity>

    /**
     * Linked rows survive, since the server already holds them.
     */
    @Query("DELETE FROM media_outbox WHERE accountId = ? AND incidentClientEventId = ? AND state != 'linked'")
    suspend fun deleteUnlinked(accountId: String, incidentClientEventId: String): Int

    /**
     * Linked and attention rows keep their path; the others get it and are attached once stored.
     */
    @Query("UPDATE media_outbox SET linkPath = ? WHERE accountId = ? AND incidentClientEventId = ? AND state NOT IN ('linked', 'attention')")
    suspend fun setLinkPath(linkPath: String, accountId: String, incidentClientEventId: String)
}
