/*
 * Sets the ack capture time on one resident SOS alert row; an instance is handed to a Room write
 * call as the function it runs on the connection.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

/** Records the ack capture time once; rows already captured or confirmed are left alone. */
internal class AckCapturedUpdate(
  private val ackCapturedAtEpochMs: Long,
  private val dispatchId: String,
  private val accountId: String,
) : (SQLiteConnection) -> Int {
  override fun invoke(_connection: SQLiteConnection): Int {
    val _sql: String =
        "UPDATE resident_sos_alerts SET ackCapturedAtEpochMs = ?, lastError = NULL WHERE dispatchId = ? AND accountId = ? AND accountId != '' AND ackCapturedAtEpochMs IS NULL AND ackConfirmedAt IS NULL"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ackCapturedAtEpochMs)
      _argIndex = 2
      _stmt.bindText(_argIndex, dispatchId)
      _argIndex = 3
      _stmt.bindText(_argIndex, accountId)
      _stmt.step()
      // Returns 1 when the time was recorded, and 0 when the row is missing, has a blank account,
      // or already has a capture or confirmation time.
      return getTotalChangedRows(_connection)
    }
  }
}
