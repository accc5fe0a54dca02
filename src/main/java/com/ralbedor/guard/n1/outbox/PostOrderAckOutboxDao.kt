/*
 * Declares the Room queries for the post-order acknowledgement outbox. They queue, confirm, hold
 * and release per shift, read and delete rows. Each account-scoped statement also requires a
 * non-empty accountId, so an empty account matches no row.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queued post-order acknowledgements.
 */
@Dao
interface PostOrderAckOutboxDao {
    /**
     * With REPLACE, enqueueing a row whose key already exists overwrites it; flush rewrites state
     * and attempts this way.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(entity: PostOrderAckOutboxEntity)

    @Query("UPDATE post_order_ack_outbox SET confirmedAt = :confirmedAt, sessionId = :sessionId WHERE clientEventId = :clientEventId AND accountId = :accountId AND accountId != ''")
    suspend fun confirm(confirmedAt: String, sessionId: String?, clientEventId: String, accountId: String)

    @Query("SELECT * FROM post_order_ack_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<PostOrderAckOutboxEntity>>

    @Query("SELECT heldForShiftId AS shiftId, COUNT(*) AS rowCount FROM post_order_ack_outbox WHERE accountId = ? AND accountId != '' AND heldForShiftId IS NOT NULL GROUP BY heldForShiftId")
    suspend fun heldRows(accountId: String): List<HeldRows>

    /**
     * Not scoped by account; callers filter the result themselves.
     */
    @Query("SELECT * FROM post_order_ack_outbox ORDER BY createdAtEpochMs ASC")
    suspend fun all(): List<PostOrderAckOutboxEntity>

    @Query("DELETE FROM post_order_ack_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
    suspend fun delete(clientEventId: String, accountId: String): Int

    /**
     * Clearing heldForShiftId lets these rows pass the flush filter again; returns how many rows
     * were released.
     */
    @Query("UPDATE post_order_ack_outbox SET sessionId = ?, heldForShiftId = NULL WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?")
    suspend fun releaseHeld(sessionId: String, accountId: String, shiftId: String): Int
}
