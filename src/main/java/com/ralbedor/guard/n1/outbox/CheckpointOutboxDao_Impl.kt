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
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CheckpointOutboxDao_Impl(
  __db: RoomDatabase,
) : CheckpointOutboxDao {
  private val __db: RoomDatabase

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
}
