/*
 * Stores checkpoint outbox rows in the `checkpoint_outbox` table and records failed sync attempts
 * against existing rows. The init block sets up a single insert adapter, which turns a
 * CheckpointOutboxEntity into one prepared INSERT by binding each field to its column slot.
 * recordFailure runs its UPDATE through performSuspending with isReadOnly false and inTransaction
 * true, so it takes a writer connection inside a transaction. It then reports how many rows the
 * statement changed. Both paths use the connection owned by the RoomDatabase passed to the
 * constructor.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CheckpointOutboxDao_Impl(
  __db: RoomDatabase,
) : CheckpointOutboxDao {
  public val __db: RoomDatabase

  private val __insertAdapterOfCheckpointOutboxEntity: EntityInsertAdapter<CheckpointOutboxEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCheckpointOutboxEntity = object : EntityInsertAdapter<CheckpointOutboxEntity>() {
      // OR IGNORE makes the insert skip a row whose clientEventId primary key is already stored,
      // with no error. Re-enqueueing the same event therefore keeps the first row, including its
      // syncState and attempts.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `checkpoint_outbox` (`clientEventId`,`runId`,`localPatrolId`,`checkpointId`,`qrPayload`,`nfcUid`,`lat`,`lng`,`answersJson`,`createdAtEpochMs`,`kind`,`accountId`,`syncState`,`attempts`,`lastError`,`action`,`reason`,`accuracyM`,`fixRecordedAtEpochMs`,`heldForShiftId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Slot numbers 1 to 20 must follow the column order in createQuery, so adding or reordering
      // a column means changing both places. Each nullable field binds SQL NULL when it is null,
      // instead of a text or numeric value.
      protected override fun bind(statement: SQLiteStatement, entity: CheckpointOutboxEntity) {
        statement.bindText(1, entity.clientEventId)
        val _tmpRunId: String? = entity.runId
        if (_tmpRunId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpRunId)
        }
        statement.bindText(3, entity.localPatrolId)
        statement.bindText(4, entity.checkpointId)
        val _tmpQrPayload: String? = entity.qrPayload
        if (_tmpQrPayload == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpQrPayload)
        }
        val _tmpNfcUid: String? = entity.nfcUid
        if (_tmpNfcUid == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNfcUid)
        }
        val _tmpLat: Double? = entity.lat
        if (_tmpLat == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLat)
        }
        val _tmpLng: Double? = entity.lng
        if (_tmpLng == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLng)
        }
        val _tmpAnswersJson: String? = entity.answersJson
        if (_tmpAnswersJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpAnswersJson)
        }
        statement.bindLong(10, entity.createdAtEpochMs)
        statement.bindText(11, entity.kind)
        statement.bindText(12, entity.accountId)
        statement.bindText(13, entity.syncState)
        // attempts is an Int, but SQLite integer parameters bind as Long, so it is widened here.
        statement.bindLong(14, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLastError)
        }
        statement.bindText(16, entity.action)
        val _tmpReason: String? = entity.reason
        if (_tmpReason == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpReason)
        }
        val _tmpAccuracyM: Double? = entity.accuracyM
        if (_tmpAccuracyM == null) {
          statement.bindNull(18)
        } else {
          statement.bindDouble(18, _tmpAccuracyM)
        }
        val _tmpFixRecordedAtEpochMs: Long? = entity.fixRecordedAtEpochMs
        if (_tmpFixRecordedAtEpochMs == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpFixRecordedAtEpochMs)
        }
        val _tmpHeldForShiftId: String? = entity.heldForShiftId
        if (_tmpHeldForShiftId == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpHeldForShiftId)
        }
      }
    }
  }

  /**
   * The attempts argument is added to the stored count, not written over it: a row holding 2
   * becomes 3 when attempts is 1. The return value is the number of changed rows. It is 0 when no
   * row matches both clientEventId and accountId, and also when the stored accountId is empty,
   * because the WHERE clause excludes that case.
   */
  public override suspend fun recordFailure(
    clientEventId: String,
    accountId: String,
    syncState: String,
    lastError: String,
    attempts: Int,
  ): Int = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "UPDATE checkpoint_outbox SET syncState = ?, lastError = ?, attempts = attempts + ? WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
        // use closes the prepared statement even when binding or stepping throws.
        _connection.prepare(_sql).use { _stmt ->
          var _argIndex: Int = 1
          _stmt.bindText(_argIndex, syncState)
          _argIndex = 2
          _stmt.bindText(_argIndex, lastError)
          _argIndex = 3
          _stmt.bindLong(_argIndex, attempts.toLong())
          _argIndex = 4
          _stmt.bindText(_argIndex, clientEventId)
          _argIndex = 5
          _stmt.bindText(_argIndex, accountId)
          // A single step runs the UPDATE. getTotalChangedRows then reads the change count from
          // this same connection, so it has to come before any other statement runs on it.
          _stmt.step()
          getTotalChangedRows(_connection)
        }
      }

  /**
   * Returns the row id of the stored row, or -1 when a row with the same clientEventId was
   * already queued and the insert was ignored.
   */
  public override suspend fun insert(entity: CheckpointOutboxEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCheckpointOutboxEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * COUNT(*) with no GROUP BY always yields exactly one row, even on an empty table. MIN is then
   * NULL, so an empty outbox gives QueueSummary(0, null).
   */
  public override suspend fun summary(): QueueSummary = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) AS count, MIN(createdAtEpochMs) AS oldestEpochMs FROM checkpoint_outbox"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (_stmt.step()) {
        // The row count is narrowed from Long to Int.
        val _tmpTotal: Int = _stmt.getLong(0).toInt()
        val _tmpOldestEpochMs: Long? = if (_stmt.isNull(1)) null else _stmt.getLong(1)
        QueueSummary(_tmpTotal, _tmpOldestEpochMs)
      } else {
        error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.ralbedor.guard.n1.outbox.QueueSummary>.")
      }
    } finally {
      // The statement is closed even when a row fails to map or no row comes back.
      _stmt.close()
    }
  }

  /** Every queued row, oldest first, so callers see the queue in creation order. */
  public override suspend fun all(): List<CheckpointOutboxEntity> = performSuspending(__db, true, false) { _connection ->
    _connection.prepare("SELECT * FROM checkpoint_outbox ORDER BY createdAtEpochMs ASC").use { _stmt ->
      __readCheckpointOutboxEntity(_stmt)
    }
  }

  /** [all] as a flow that re-emits whenever checkpoint_outbox changes. */
  public override fun observeAll(): Flow<List<CheckpointOutboxEntity>> = createFlow(__db, false, arrayOf("checkpoint_outbox")) { _connection ->
    _connection.prepare("SELECT * FROM checkpoint_outbox ORDER BY createdAtEpochMs ASC").use { _stmt ->
      __readCheckpointOutboxEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<CheckpointOutboxEntity>> = createFlow(__db, false, arrayOf("checkpoint_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM checkpoint_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readCheckpointOutboxEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first. A blank accountId matches nothing.
   */
  public override suspend fun pending(accountId: String): List<CheckpointOutboxEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM checkpoint_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readCheckpointOutboxEntity(_stmt)
    }
  }

  /**
   * Clears the hold only on rows held for [shiftId] in [accountId].
   */
  public override suspend fun releaseHeld(accountId: String, shiftId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE checkpoint_outbox SET heldForShiftId = NULL WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, shiftId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun delete(clientEventId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM checkpoint_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      _stmt.bindText(2, accountId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Marks of the patrol that are not its close row.
   */
  public override suspend fun countOpenMarks(accountId: String, localPatrolId: String): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM checkpoint_outbox WHERE accountId = ? AND accountId != '' AND localPatrolId = ? AND action != 'complete'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, localPatrolId)
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    }
  }

  public override suspend fun requeue(clientEventId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE checkpoint_outbox SET syncState = 'PENDING', lastError = NULL, attempts = 0 WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      _stmt.bindText(2, accountId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * The queued close row of the patrol, if any.
   */
  public override suspend fun closeFor(accountId: String, localPatrolId: String): CheckpointOutboxEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM checkpoint_outbox WHERE accountId = ? AND accountId != '' AND localPatrolId = ? AND action = 'complete' LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, localPatrolId)
      __readCheckpointOutboxEntity(_stmt).firstOrNull()
    }
  }

  /**
   * Rows that already have a runId are skipped; attempts grows by one on every matching call.
   */
  public override suspend fun markUnbound(lastError: String, localPatrolId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE checkpoint_outbox SET syncState = 'ATTENTION', lastError = ?, attempts = attempts + 1 WHERE localPatrolId = ? AND runId IS NULL AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, lastError)
      _stmt.bindText(2, localPatrolId)
      _stmt.bindText(3, accountId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Gives the server run id to the rows of the patrol that have none yet.
   */
  public override suspend fun bindRunId(runId: String, localPatrolId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE checkpoint_outbox SET runId = ? WHERE localPatrolId = ? AND runId IS NULL AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, runId)
      _stmt.bindText(2, localPatrolId)
      _stmt.bindText(3, accountId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /** Reads every row of [_stmt] as a [CheckpointOutboxEntity]; columns are found by name. */
  private fun __readCheckpointOutboxEntity(_stmt: SQLiteStatement): MutableList<CheckpointOutboxEntity> {
    val _columnIndexOfClientEventId: Int = getColumnIndexOrThrow(_stmt, "clientEventId")
    val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
    val _columnIndexOfLocalPatrolId: Int = getColumnIndexOrThrow(_stmt, "localPatrolId")
    val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
    val _columnIndexOfQrPayload: Int = getColumnIndexOrThrow(_stmt, "qrPayload")
    val _columnIndexOfNfcUid: Int = getColumnIndexOrThrow(_stmt, "nfcUid")
    val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
    val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
    val _columnIndexOfAnswersJson: Int = getColumnIndexOrThrow(_stmt, "answersJson")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
    val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
    val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
    val _columnIndexOfFixRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "fixRecordedAtEpochMs")
    val _columnIndexOfHeldForShiftId: Int = getColumnIndexOrThrow(_stmt, "heldForShiftId")
    val _result: MutableList<CheckpointOutboxEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        CheckpointOutboxEntity(
          clientEventId = _stmt.getText(_columnIndexOfClientEventId),
          runId = if (_stmt.isNull(_columnIndexOfRunId)) null else _stmt.getText(_columnIndexOfRunId),
          localPatrolId = _stmt.getText(_columnIndexOfLocalPatrolId),
          checkpointId = _stmt.getText(_columnIndexOfCheckpointId),
          qrPayload = if (_stmt.isNull(_columnIndexOfQrPayload)) null else _stmt.getText(_columnIndexOfQrPayload),
          nfcUid = if (_stmt.isNull(_columnIndexOfNfcUid)) null else _stmt.getText(_columnIndexOfNfcUid),
          lat = if (_stmt.isNull(_columnIndexOfLat)) null else _stmt.getDouble(_columnIndexOfLat),
          lng = if (_stmt.isNull(_columnIndexOfLng)) null else _stmt.getDouble(_columnIndexOfLng),
          answersJson = if (_stmt.isNull(_columnIndexOfAnswersJson)) null else _stmt.getText(_columnIndexOfAnswersJson),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          kind = _stmt.getText(_columnIndexOfKind),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          syncState = _stmt.getText(_columnIndexOfSyncState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
          action = _stmt.getText(_columnIndexOfAction),
          reason = if (_stmt.isNull(_columnIndexOfReason)) null else _stmt.getText(_columnIndexOfReason),
          accuracyM = if (_stmt.isNull(_columnIndexOfAccuracyM)) null else _stmt.getDouble(_columnIndexOfAccuracyM),
          fixRecordedAtEpochMs = if (_stmt.isNull(_columnIndexOfFixRecordedAtEpochMs)) null else _stmt.getLong(_columnIndexOfFixRecordedAtEpochMs),
          heldForShiftId = if (_stmt.isNull(_columnIndexOfHeldForShiftId)) null else _stmt.getText(_columnIndexOfHeldForShiftId),
        ),
      )
    }
    return _result
  }
}
