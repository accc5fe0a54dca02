package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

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
    suspend fun nextBatch(sessionId: String, limit: Int): List<PositionOutboxEntity>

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
            SELECT rowid FROM position_outbox ORDER BY recordedAtEpochMs ASC LIMIT :excess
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

    @Query(
        "SELECT COUNT(*) FROM position_outbox " +
            "WHERE sessionId = :sessionId AND seq > " +
            "(SELECT COALESCE(MAX(seq), 0) FROM session_last_seq " +
            "WHERE sessionId = :sessionId AND accepted = 1)",
    )
    /**
     * A session with no accepted entry is compared against 0, so all its rows above seq 0 count.
     */
    suspend fun countKeepers(sessionId: String): Int

    data class SessionCount(val sessionId: String, val points: Int)

    @Query(
        """
        SELECT o.sessionId, COUNT(*) AS points
        FROM position_outbox o
        LEFT JOIN (
            SELECT sessionId, MAX(seq) AS lastAcceptedSeq
            FROM session_last_seq
            WHERE accepted = 1
            GROUP BY sessionId
        ) acc ON acc.sessionId = o.sessionId
        WHERE o.seq > COALESCE(acc.lastAcceptedSeq, 0)
        GROUP BY o.sessionId
        ORDER BY points DESC
        """,
    )
    /**
     * Sessions with no pending rows do not appear, and the largest backlog comes first.
     */
    suspend fun countDrainableBySession(): List<SessionCount>

    // --- session_last_seq entries ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setLastSeq(entity: SessionLastSeqEntity)

    @Query("SELECT * FROM session_last_seq WHERE sessionId = :sessionId LIMIT 1")
    suspend fun getLastSeq(sessionId: String): SessionLastSeqEntity?

    @Query("SELECT COALESCE(MAX(seq), 0) FROM session_last_seq WHERE sessionId = :sessionId AND accepted = 1")
    suspend fun getMaxAcceptedSeq(sessionId: String): Long

    @Query("DELETE FROM session_last_seq WHERE sessionId = :sessionId")
    suspend fun deleteLastSeq(sessionId: String): Int

    @Query("DELETE FROM session_last_seq WHERE sessionId = :sessionId AND accepted = 0")
    suspend fun deleteRejectedLastSeq(sessionId: String): Int

    /** Points never accepted for [sessionId] (seq > 0). */
    @Query(
        "SELECT COUNT(*) FROM position_outbox WHERE sessionId = :sessionId AND seq > 0 AND seq > " +
            "(SELECT COALESCE(MAX(seq), 0) FROM session_last_seq WHERE sessionId = :sessionId AND accepted = 1)",
    )
    suspend fun countUnacceptedPoints(sessionId: String): Int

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
