/*
 * Implements the Room DAO for the resident_sos_alerts table, with one SQL statement per method.
 * Writes run through performSuspending with read-only false and in-transaction true. One-shot
 * reads run with read-only true and no transaction. observe builds a Flow with createFlow that
 * runs its query again when the table changes. Every query that filters by account also adds
 * accountId != '', so rows stored with a blank account can be inserted but are never found,
 * changed or deleted here. All reads share one row mapper. The update methods other than
 * confirmReceipt return the changed-row count, so callers can tell a match from a miss.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_NAME")
internal class ResidentSosAlertDao_Impl(
  __db: RoomDatabase,
) : ResidentSosAlertDao {
  /**
   * Database that every method runs its statements on; set once in init from the constructor
   * parameter of the same name.
   */
  public val __db: RoomDatabase

  /**
   * Builds the insert statement and binds one entity to its 13 placeholders; used only by insert,
   * which gets the new row id back.
   */
  private val __insertAdapterOfResidentSosAlertEntity:
      EntityInsertAdapter<ResidentSosAlertEntity>
    = object : EntityInsertAdapter<ResidentSosAlertEntity>() {
    // IGNORE keeps a row already stored for the dispatchId, with its flags and ack times; the
    // insert then reports -1.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `resident_sos_alerts` (`dispatchId`,`accountId`,`siteId`,`incidentId`,`title`,`instructions`,`serverStatus`,`receivedOnPhoneAtEpochMs`,`receiptConfirmed`,`ackCapturedAtEpochMs`,`ackConfirmedAt`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholder numbers follow the column list in createQuery, so adding or reordering a column
    // means changing both together; nullable fields are bound as SQL NULL rather than skipped.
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
        // Booleans are stored as 0 or 1; the row mapper turns any nonzero value back into true.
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
        // attempts is stored as an integer column and read back with getLong and then toInt.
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
   * Marks receipt, replaces the server status and resets the retry state: attempts goes back to 0
   * and lastError is cleared. Nothing is returned, so a call for an unknown dispatch or a blank
   * account silently changes nothing.
   */
  public override suspend fun confirmReceipt(
    dispatchId: String,
    accountId: String,
    serverStatus: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE resident_sos_alerts SET receiptConfirmed = 1, serverStatus = ?, attempts = 0, lastError = NULL WHERE dispatchId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, serverStatus)
      _argIndex = 2
      _stmt.bindText(_argIndex, dispatchId)
      _argIndex = 3
      _stmt.bindText(_argIndex, accountId)
      _stmt.step()
    }
  }

  /**
   * Stores the ack confirmation time and server status and also sets receiptConfirmed to 1, so one
   * call also covers a receipt that was never confirmed. It does not require ackCapturedAtEpochMs
   * to be set and leaves attempts unchanged.
   */
  public override suspend fun confirmAck(
    dispatchId: String,
    accountId: String,
    ackConfirmedAt: String,
    serverStatus: String,
  ): Int {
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
        // Last expression of the block, so _result is 1 when the row matched and 0 when it is
        // missing or its account is blank.
        getTotalChangedRows(_connection)
      }
    }
    return _result
  }

  /**
   * Removes one alert; an unknown dispatch or a blank account deletes nothing and raises no error.
   */
  public override suspend fun delete(dispatchId: String, accountId: String): Unit =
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

  /** Returns -1 when the alert was already stored. */
  public override suspend fun insert(entity: ResidentSosAlertEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfResidentSosAlertEntity.insertAndReturnId(_connection, entity)
  }

  /** Records the ack capture time once; rows already captured or confirmed are left alone. */
  public override suspend fun requestAck(accountId: String, dispatchId: String, ackCapturedAtEpochMs: Long): Int =
      performSuspending(__db, false, true, AckCapturedUpdate(ackCapturedAtEpochMs, dispatchId, accountId))

  /** A null incidentId keeps the stored one. */
  public override suspend fun updateServerFields(
    dispatchId: String,
    accountId: String,
    incidentId: String?,
    title: String,
    instructions: String,
    serverStatus: String,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE resident_sos_alerts SET incidentId = COALESCE(?, incidentId), title = ?, instructions = ?, serverStatus = ? WHERE dispatchId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      if (incidentId == null) _stmt.bindNull(1) else _stmt.bindText(1, incidentId)
      _stmt.bindText(2, title)
      _stmt.bindText(3, instructions)
      _stmt.bindText(4, serverStatus)
      _stmt.bindText(5, dispatchId)
      _stmt.bindText(6, accountId)
      _stmt.step()
      // Changed-row count: 1 on a match, 0 otherwise.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Emits the account's alerts oldest first and emits again after writes to resident_sos_alerts; a
   * blank accountId gives an empty list each time.
   */
  public override fun observe(accountId: String): Flow<List<ResidentSosAlertEntity>> = createFlow(__db, false, arrayOf("resident_sos_alerts")) { _connection ->
    val _sql: String = "SELECT * FROM resident_sos_alerts WHERE accountId = ? AND accountId != '' ORDER BY receivedOnPhoneAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readResidentSosAlertEntity(_stmt)
    }
  }

  /**
   * Same query as observe but read once, as a read-only call without a transaction.
   */
  public override suspend fun alerts(accountId: String): List<ResidentSosAlertEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM resident_sos_alerts WHERE accountId = ? AND accountId != '' ORDER BY receivedOnPhoneAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readResidentSosAlertEntity(_stmt)
    }
  }

  /**
   * dispatchId is the primary key, so at most one row comes back; firstOrNull turns no row into
   * null.
   */
  public override suspend fun find(dispatchId: String, accountId: String): ResidentSosAlertEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM resident_sos_alerts WHERE dispatchId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, dispatchId)
      _stmt.bindText(2, accountId)
      __readResidentSosAlertEntity(_stmt).firstOrNull()
    }
  }

  /**
   * Increments attempts in SQL rather than from a value read earlier, so a row at 2 becomes 3, and
   * lastError is overwritten. confirmReceipt is the call here that sets attempts back to 0.
   * Returns 0 when no row matches.
   */
  public override suspend fun recordFailure(dispatchId: String, accountId: String, lastError: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE resident_sos_alerts SET attempts = attempts + 1, lastError = ? WHERE dispatchId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, lastError)
      _stmt.bindText(2, dispatchId)
      _stmt.bindText(3, accountId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /** Reads every row of [_stmt] as a [ResidentSosAlertEntity]; columns are found by name. */
  private fun __readResidentSosAlertEntity(_stmt: SQLiteStatement): MutableList<ResidentSosAlertEntity> {
    // Indexes are looked up by name once before stepping, so the column order of SELECT * does not
    // matter; a missing column throws here before any row is read.
    val _columnIndexOfDispatchId: Int = getColumnIndexOrThrow(_stmt, "dispatchId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfSiteId: Int = getColumnIndexOrThrow(_stmt, "siteId")
    val _columnIndexOfIncidentId: Int = getColumnIndexOrThrow(_stmt, "incidentId")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
    val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
    val _columnIndexOfReceivedOnPhoneAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "receivedOnPhoneAtEpochMs")
    val _columnIndexOfReceiptConfirmed: Int = getColumnIndexOrThrow(_stmt, "receiptConfirmed")
    val _columnIndexOfAckCapturedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "ackCapturedAtEpochMs")
    val _columnIndexOfAckConfirmedAt: Int = getColumnIndexOrThrow(_stmt, "ackConfirmedAt")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _result: MutableList<ResidentSosAlertEntity> = mutableListOf()
    // step returns true while a row is available; with no matching rows the loop never runs and an
    // empty list is returned.
    while (_stmt.step()) {
      // Nullable columns are checked with isNull before reading, so a NULL in the table stays null
      // in the entity.
      _result.add(
        ResidentSosAlertEntity(
          dispatchId = _stmt.getText(_columnIndexOfDispatchId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          siteId = _stmt.getText(_columnIndexOfSiteId),
          incidentId = if (_stmt.isNull(_columnIndexOfIncidentId)) null else _stmt.getText(_columnIndexOfIncidentId),
          title = _stmt.getText(_columnIndexOfTitle),
          instructions = _stmt.getText(_columnIndexOfInstructions),
          serverStatus = _stmt.getText(_columnIndexOfServerStatus),
          receivedOnPhoneAtEpochMs = _stmt.getLong(_columnIndexOfReceivedOnPhoneAtEpochMs),
          receiptConfirmed = _stmt.getLong(_columnIndexOfReceiptConfirmed).toInt() != 0,
          ackCapturedAtEpochMs = if (_stmt.isNull(_columnIndexOfAckCapturedAtEpochMs)) null else _stmt.getLong(_columnIndexOfAckCapturedAtEpochMs),
          ackConfirmedAt = if (_stmt.isNull(_columnIndexOfAckConfirmedAt)) null else _stmt.getText(_columnIndexOfAckConfirmedAt),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
        ),
      )
    }
    return _result
  }
}
