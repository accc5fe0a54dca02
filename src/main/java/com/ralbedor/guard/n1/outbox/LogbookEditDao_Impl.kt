/*
 * Reads and writes the logbook_edit_outbox table for one account at a time. insert and update run
 * as write transactions through adapters held in fields. pending reads once inside a read-only
 * call, and observe returns a Flow that re-runs the same query whenever the table changes. Both
 * reads share one SQL text and one row reader, so they return the same rows in the same order.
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
public class LogbookEditDao_Impl(val __db: RoomDatabase) : LogbookEditDao {

    /**
     * Built once per DAO instance and reused by every insert call.
     */
    val __insertAdapterOfLogbookEditEntity = EntityInsertionBinder(4)

    val __updateAdapterOfLogbookEditEntity = LogbookNoteUpdateAdapter(2)

    /**
     * A newer edit for the same server entry replaces the queued one.
     */
    public override suspend fun insert(entity: LogbookEditEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfLogbookEditEntity.insert(_connection, entity)
    }

    /**
     * Write transaction (read-only false, transaction true), the same mode as insert.
     */
    public override suspend fun update(entity: LogbookEditEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfLogbookEditEntity.handle(_connection, entity)
    }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<LogbookEditEntity>> = createFlow(__db, false, arrayOf("logbook_edit_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM logbook_edit_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // use closes the prepared statement once the rows are read, also when reading throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // The reader steps the statement, so binding must be done before this call; a blank
      // accountId yields an empty list because the second condition drops ''.
      __readLogbookEditEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first. A blank accountId matches nothing.
   */
  public override suspend fun pending(accountId: String): List<LogbookEditEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM logbook_edit_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readLogbookEditEntity(_stmt)
    }
  }

  /** Reads every row of [_stmt] as a [LogbookEditEntity]; columns are found by name. */
  private fun __readLogbookEditEntity(_stmt: SQLiteStatement): MutableList<LogbookEditEntity> {
    // Looking indexes up by name lets SELECT * return columns in any order; a missing column
    // throws instead of reading the wrong one.
    val _columnIndexOfServerEntryId: Int = getColumnIndexOrThrow(_stmt, "serverEntryId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _result: MutableList<LogbookEditEntity> = mutableListOf()
    // step returns false after the last row, so no matching rows give an empty list, not null.
    while (_stmt.step()) {
      // Only lastError is checked for SQL NULL; attempts is read as a 64-bit value and narrowed
      // with toInt.
      _result.add(
        LogbookEditEntity(
          serverEntryId = _stmt.getText(_columnIndexOfServerEntryId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          title = _stmt.getText(_columnIndexOfTitle),
          body = _stmt.getText(_columnIndexOfBody),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          syncState = _stmt.getText(_columnIndexOfSyncState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
        ),
      )
    }
    return _result
  }
}
