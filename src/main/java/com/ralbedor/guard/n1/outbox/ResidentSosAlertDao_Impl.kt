package com.ralbedor.guard.n1.outbox

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_NAME")
internal class ResidentSosAlertDao_Impl(
  __db: RoomDatabase,
) {
  private val __db: RoomDatabase

  private val __insertAdapterOfResidentSosAlertEntity:
      EntityInsertAdapter<ResidentSosAlertEntity>
    = object : EntityInsertAdapter<ResidentSosAlertEntity>() {
    // REPLACE deletes any row with the same dispatchId and accountId and inserts this one, so
    // flags and ack times are overwritten by what the entity carries, not merged.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `resident_sos_alerts` (`dispatchId`,`accountId`,`siteId`,`incidentId`,`title`,`instructions`,`serverStatus`,`receivedOnPhoneAtEpochMs`,`receiptConfirmed`,`ackCapturedAtEpochMs`,`ackConfirmedAt`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Indexes 1 to 13 follow the column list above; reorder both together.
    protected override fun bind(statement: SQLiteStatement, entity: ResidentSosAlertEntity) {
        statement.bindText(1, entity.dispatchId)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.siteId)
        val _tmpIncidentId: String? = entity.incidentId
        if (_tmpIncidentId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpIncidentId)
        }
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.instructions)
        statement.bindText(7, entity.serverStatus)
        statement.bindLong(8, entity.receivedOnPhoneAtEpochMs)
        // SQLite has no boolean type, so the flag is stored as 1 or 0, matching the literal 1
        // written by the confirm updates.
        val _tmp: Int = if (entity.receiptConfirmed) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmpAckCapturedAtEpochMs: Long? = entity.ackCapturedAtEpochMs
        if (_tmpAckCapturedAtEpochMs == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpAckCapturedAtEpochMs)
        }
        val _tmpAckConfirmedAt: String? = entity.ackConfirmedAt
        if (_tmpAckConfirmedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAckConfirmedAt)
        }
        statement.bindLong(12, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpLastError)
        }
    }
  }

  init {
    this.__db = __db
  }

  /**
   * Receipt confirmation also resets attempts to 0 and clears lastError. A blank accountId never
   * matches, so the call then changes nothing.
   */
  public suspend fun confirmReceipt(
    dispatchId: String,
    accountId: String,
    confirmedAt: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE resident_sos_alerts SET receiptConfirmed = 1, attempts = 0, lastError = NULL WHERE dispatchId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, dispatchId)
      _argIndex = 2
      _stmt.bindText(_argIndex, accountId)
      _stmt.step()
    }
  }

  public suspend fun confirmAck(
    dispatchId: String,
    accountId: String,
    ackConfirmedAt: String,
    serverStatus: String,
  ): Int {
    // Runs on a writable connection inside a transaction.
    val _result: Int = performSuspending(__db, false, true) { _connection ->
      val _sql: String =
          "UPDATE resident_sos_alerts SET ackConfirmedAt = ?, serverStatus = ?, receiptConfirmed = 1, lastError = NULL WHERE dispatchId = ? AND accountId = ? AND accountId != ''"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ackConfirmedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, serverStatus)
        _argIndex = 3
        _stmt.bindText(_argIndex, dispatchId)
        _argIndex = 4
        _stmt.bindText(_argIndex, accountId)
        _stmt.step()
        // Rows changed by the update: 1 on a match, 0 when the dispatch is unknown for that
        // account or the account is blank.
        getTotalChangedRows(_connection)
      }
    }
    return _result
  }

  /**
   * Removes only this account's row; a blank accountId matches nothing.
   */
  public suspend fun delete(dispatchId: String, accountId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM resident_sos_alerts WHERE dispatchId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, dispatchId)
      _argIndex = 2
      _stmt.bindText(_argIndex, accountId)
      _stmt.step()
    }
  }
}
