package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface PositionOutboxDao {

    /**
     * REPLACE on the (sessionId, seq) key means storing a seq that already exists overwrites that
     * point.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun store(entity: PositionOutboxEntity)

    /**
     * Stores [point] as [seq] of [sessionId], then trims the outbox so that at most
     * 50 000 rows remain. Returns the number of trimmed rows.
     */
    @Transaction
    suspend fun store(sessionId: String, seq: Long, point: GeoPointLike): Int {
        store(
            PositionOutboxEntity(
                sessionId = sessionId, seq = seq, lat = point.lat, lng = point.lng,
                accuracyM = point.accuracyM, speedMps = point.speedMps, provider = point.provider,
                recordedAtEpochMs = point.recordedAtEpochMs, mocked = point.mocked,
            ),
        )
        // The count runs after the insert, so it includes the new row; at 50 003 rows the excess
        // is 3 and three rows go.
        val excess = count() - 50000
        if (excess <= 0) return 0
        return trimOldest(excess)
    }

    /** Up to [limit] points for [sessionId], oldest first. */
    @Query(
        "SELECT * FROM position_outbox WHERE sessionId = :sessionId ORDER BY seq ASC LIMIT :limit",
    )
    suspend fun oldestForSession(sessionId: String, limit: Int): List<PositionOutboxEntity>

    /**
     * Inclusive, so every seq up to and including appliedSeq is removed.
     */
    @Query("DELETE FROM position_outbox WHERE sessionId = :sessionId AND seq <= :appliedSeq")
    suspend fun deleteApplied(sessionId: String, appliedSeq: Long): Int

    @Query("DELETE FROM position_outbox WHERE sessionId = :sessionId AND seq IN (:seqs)")
    suspend fun delete(sessionId: String, seqs: List<Long>): Int

    @Query("DELETE FROM position_outbox WHERE sessionId = :sessionId")
    suspend fun deleteBySession(sessionId: String): Int

    /**
     * Next monotonic sequence number for this session, scoped to position_outbox + sessionId.
     * Never lower than [floor].
     */
    suspend fun nextSeq(sessionId: String, floor: Long): Long = maxOf(maxSeq(sessionId) + 1, floor)

    /**
     * Gives 0 for a session with no rows, so nextSeq then yields max(1, floor). deleteApplied
     * lowers this maximum, and floor keeps numbers from falling back: max 7 with floor 5 gives 8.
     */
    @Query("SELECT COALESCE(MAX(seq), 0) FROM position_outbox WHERE sessionId = :sessionId")
    suspend fun maxSeq(sessionId: String): Long

    /**
     * Deletes the [excess] oldest rows globally.
     */
    @Query(
        """
        DELETE FROM position_outbox
        WHERE rowid IN (
            SELECT rowid FROM position_outbox ORDER BY recordedAtEpochMs ASC, sessionId ASC, seq ASC LIMIT :excess
        )
        """,
    )
    /**
     * Picks the oldest rows by recordedAtEpochMs across all sessions, not by seq, so any session's
     * rows can go, even the one just stored.
     */
    suspend fun trimOldest(excess: Int): Int

    @Query("SELECT COUNT(*) FROM position_outbox")
    suspend fun count(): Int

    /** Sessions that still have queued points. */
    @Query("SELECT DISTINCT sessionId FROM position_outbox")
    suspend fun sessionsWithPending(): List<String>

    data class SessionCount(val sessionId: String, val points: Int)

    /**
     * Queued points per session. Sessions with no rows do not appear, and the largest backlog
     * comes first.
     */
    @Query("SELECT sessionId, COUNT(*) AS points FROM position_outbox GROUP BY sessionId ORDER BY points DESC")
    suspend fun countPendingBySession(): List<SessionCount>

    /** [countPendingBySession] as a flow that re-emits whenever position_outbox changes. */
    @Query("SELECT sessionId, COUNT(*) AS points FROM position_outbox GROUP BY sessionId ORDER BY points DESC")
    fun observePendingBySession(): Flow<List<SessionCount>>

    /**
     * Small value type the dao accepts for one position point.
     */
    data class GeoPointLike(
        val lat: Double,
        val lng: Double,
        val accuracyM: Double?,
        val speedMps: Double?,
        val provider: String?,
        val recordedAtEpochMs: Long,
        val mocked: Boolean,
    )
}
