/*
 * Implements PostOrderAckOutboxDao by hand against Room's connection API. Each method prepares its
 * SQL, binds arguments by 1-based position, steps the statement, and then maps the rows or counts
 * the changes. Writes run through performSuspending as read-write transactions, and reads run as
 * read-only calls outside a transaction. observe wraps its query in createFlow keyed to the
 * post_order_ack_outbox table. Both row-returning queries share one reader that finds columns by
 * name.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.ralbedor.guard.n1.threads.EntityInsertionBinder
import com.ralbedor.guard.n1.threads.LogbookNoteUpdateAdapter
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PostOrderAckOutboxDao_Impl(
  __db: RoomDatabase,
) : PostOrderAckOutboxDao {
  public val __db: RoomDatabase
  /**
   * Binds and inserts whole entities for enqueue; it is built once in init and reused for every
   * call.
   */
  public val __insertAdapterOfPostOrderAckOutboxEntity: EntityInsertionBinder

  init {
    this.__db = __db
    // Passes 11 to EntityInsertionBinder; each outbox DAO uses its own constant.
    this.__insertAdapterOfPostOrderAckOutboxEntity = EntityInsertionBinder(11)
  }

  /** A repeated acknowledgement replaces the earlier queued row. */
  public override suspend fun enqueue(entity: PostOrderAckOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPostOrderAckOutboxEntity.insert(_connection, entity)
  }

  /**
   * Marks a post-order ack outbox row as confirmed and records the session it was confirmed in
   * (or clears it when [sessionId] is null). Only rows with a non-blank account are touched.
   */
  public override suspend fun confirm(confirmedAt: String, sessionId: String?, clientEventId: String, accountId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE post_order_ack_outbox SET confirmedAt = ?, sessionId = ? WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
    // use closes the prepared statement even when binding or stepping throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, confirmedAt)
      _argIndex = 2
      // A null sessionId is bound as NULL, so any session stored earlier is cleared rather than
      // kept.
      if (sessionId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, sessionId)
      }
      _argIndex = 3
      // clientEventId and accountId together pick the row, so the same event id under another
      // account is left alone.
      _stmt.bindText(_argIndex, clientEventId)
      _argIndex = 4
      _stmt.bindText(_argIndex, accountId)
      // Update only: if no row has this clientEventId and account, nothing is inserted and no
      // error is raised.
      _stmt.step()
    }
  }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<PostOrderAckOutboxEntity>> = createFlow(__db, false, arrayOf("post_order_ack_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM post_order_ack_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // The statement is prepared and read again on each emission, so each emitted list is built
      // fresh.
      __readPostOrderAckOutboxEntity(_stmt)
    }
  }

  /**
   * Rows held for a shift, counted per shift id.
   */
  public override suspend fun heldRows(accountId: String): List<HeldRows> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT heldForShiftId AS shiftId, COUNT(*) AS rowCount FROM post_order_ack_outbox WHERE accountId = ? AND accountId != '' AND heldForShiftId IS NOT NULL GROUP BY heldForShiftId"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // shiftId is read with getText and no null check, which is sound because IS NOT NULL filters
      // nulls out. COUNT comes back as a long and is narrowed to Int; for example, 3 held rows for
      // one shift give HeldRows(shiftId, 3).
      buildList { while (_stmt.step()) add(HeldRows(_stmt.getText(0), _stmt.getLong(1).toInt())) }
    }
  }

  /**
   * Read-only and outside a transaction. It returns every account's rows, oldest createdAtEpochMs
   * first, and flush then filters them by account, confirmation, hold and ATTENTION state.
   */
  public override suspend fun all(): List<PostOrderAckOutboxEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM post_order_ack_outbox ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      __readPostOrderAckOutboxEntity(_stmt)
    }
  }

  public override suspend fun delete(clientEventId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM post_order_ack_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      _stmt.bindText(2, accountId)
      _stmt.step()
      // Reads SQLite's change count for the last statement on this connection, so it must follow
      // step on the same connection. The result is 1 when the row was deleted and 0 when nothing
      // matched.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Moves every row held for shiftId to sessionId in one statement and clears the hold.
   */
  public override suspend fun releaseHeld(sessionId: String, accountId: String, shiftId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE post_order_ack_outbox SET sessionId = ?, heldForShiftId = NULL WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, sessionId)
      _stmt.bindText(2, accountId)
      _stmt.bindText(3, shiftId)
      _stmt.step()
      // Returns the number of rows released, e.g. 0 when no row of this account is held for that
      // shift.
      getTotalChangedRows(_connection)
    }
  }

  /** Reads every row of [_stmt] as a [PostOrderAckOutboxEntity]; columns are found by name. */
  private fun __readPostOrderAckOutboxEntity(_stmt: SQLiteStatement): MutableList<PostOrderAckOutboxEntity> {
    // getColumnIndexOrThrow fails at once if the result lacks a column, so a schema change that
    // this reader does not follow surfaces as an error rather than as wrong values.
    val _columnIndexOfClientEventId: Int = getColumnIndexOrThrow(_stmt, "clientEventId")
    val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
    val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfConfirmedAt: Int = getColumnIndexOrThrow(_stmt, "confirmedAt")
    val _columnIndexOfHeldForShiftId: Int = getColumnIndexOrThrow(_stmt, "heldForShiftId")
    val _result: MutableList<PostOrderAckOutboxEntity> = mutableListOf()
    // Each step advances one row. Nullable columns are checked with isNull before reading, while
    // clientEventId, orderId, accountId and syncState are read as non-null text.
    while (_stmt.step()) {
      _result.add(
        PostOrderAckOutboxEntity(
          clientEventId = _stmt.getText(_columnIndexOfClientEventId),
          orderId = _stmt.getText(_columnIndexOfOrderId),
          sessionId = if (_stmt.isNull(_columnIndexOfSessionId)) null else _stmt.getText(_columnIndexOfSessionId),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          syncState = _stmt.getText(_columnIndexOfSyncState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
          confirmedAt = if (_stmt.isNull(_columnIndexOfConfirmedAt)) null else _stmt.getText(_columnIndexOfConfirmedAt),
          heldForShiftId = if (_stmt.isNull(_columnIndexOfHeldForShiftId)) null else _stmt.getText(_columnIndexOfHeldForShiftId),
        ),
      )
    }
    // Empty when no row matches.
    return _result
  }
}
