/*
 * Declares Room statements over resident_sos_alerts, keyed by dispatchId and accountId. They cover
 * a first insert per dispatch, confirmation of receipt and acknowledgement, a one-time
 * acknowledgement capture, a refresh of server fields, failure counting, deletion and
 * account-ordered reads.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Resident SOS alerts received on this device, one row per dispatch.
 */
@Dao
interface ResidentSosAlertDao {
    /**
     * IGNORE keeps the first row for a dispatch; a repeated insert returns -1 and changes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: ResidentSosAlertEntity): Long

    /**
     * Confirming receipt also resets attempts to 0 and clears lastError.
     */
    @Query("UPDATE resident_sos_alerts SET receiptConfirmed = 1, serverStatus = :serverStatus, attempts = 0, lastError = NULL WHERE dispatchId = :dispatchId AND accountId = :accountId AND accountId != ''")
    suspend fun confirmReceipt(dispatchId: String, accountId: String, serverStatus: String)

    /**
     * Also sets receiptConfirmed, so a confirmed acknowledgement implies a confirmed receipt;
     * returns the number of rows updated.
     */
    @Query("UPDATE resident_sos_alerts SET ackConfirmedAt = :ackConfirmedAt, serverStatus = :serverStatus, receiptConfirmed = 1, lastError = NULL WHERE dispatchId = :dispatchId AND accountId = :accountId AND accountId != ''")
    suspend fun confirmAck(dispatchId: String, accountId: String, ackConfirmedAt: String, serverStatus: String): Int

    @Query("DELETE FROM resident_sos_alerts WHERE dispatchId = :dispatchId AND accountId = :accountId AND accountId != ''")
    suspend fun delete(dispatchId: String, accountId: String)

    /**
     * Only the first capture is stored. Once ackCapturedAtEpochMs or ackConfirmedAt is set, the
     * update matches nothing and returns 0.
     */
    @Query("UPDATE resident_sos_alerts SET ackCapturedAtEpochMs = :ackCapturedAtEpochMs, lastError = NULL WHERE dispatchId = :dispatchId AND accountId = :accountId AND accountId != '' AND ackCapturedAtEpochMs IS NULL AND ackConfirmedAt IS NULL")
    suspend fun requestAck(accountId: String, dispatchId: String, ackCapturedAtEpochMs: Long): Int

    /**
     * COALESCE keeps the stored incidentId when incidentId is null, so a refresh without one never
     * erases it. Title, instructions and serverStatus are overwritten every time.
     */
    @Query("UPDATE resident_sos_alerts SET incidentId = COALESCE(:incidentId, incidentId), title = :title, instructions = :instructions, serverStatus = :serverStatus WHERE dispatchId = :dispatchId AND accountId = :accountId AND accountId != ''")
    suspend fun updateServerFields(dispatchId: String, accountId: String, incidentId: String?, title: String, instructions: String, serverStatus: String): Int

    @Query("SELECT * FROM resident_sos_alerts WHERE accountId = ? AND accountId != '' ORDER BY receivedOnPhoneAtEpochMs ASC")
    fun observe(accountId: String): Flow<List<ResidentSosAlertEntity>>

    @Query("SELECT * FROM resident_sos_alerts WHERE accountId = ? AND accountId != '' ORDER BY receivedOnPhoneAtEpochMs ASC")
    suspend fun alerts(accountId: String): List<ResidentSosAlertEntity>

    /**
     * Returns null when the dispatch does not exist for this account.
     */
    @Query("SELECT * FROM resident_sos_alerts WHERE dispatchId = ? AND accountId = ? AND accountId != ''")
    suspend fun find(dispatchId: String, accountId: String): ResidentSosAlertEntity?

    @Query("UPDATE resident_sos_alerts SET attempts = attempts + 1, lastError = :lastError WHERE dispatchId = :dispatchId AND accountId = :accountId AND accountId != ''")
    suspend fun recordFailure(dispatchId: String, accountId: String, lastError: String): Int
}
