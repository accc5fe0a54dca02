/*
 * Implements LogbookNoteDao over the logbook_note_outbox table of a Room database. Writes run
 * through performSuspending as read-write transactions, and each write hands its connection to a
 * binder or adapter object. Reads come either once (pending) or as a Flow (observe) that reruns
 * its query when the table is invalidated. Both read paths use the same SQL text and the shared
 * row reader, so they build identical entities from the same rows.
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
public class LogbookNoteDao_Impl(val __db: RoomDatabase) : LogbookNoteDao {

    /**
     * Does the actual row insert; its insertAndReturnId value is returned unchanged by insert.
     */
    val __insertAdapterOfLogbookNoteEntity = EntityInsertionBinder(6)

    /**
     * Does the row update for update; it runs on the connection that performSuspending supplies
     * inside the write transaction.
     */
    val __updateAdapterOfLogbookNoteEntity = LogbookNoteUpdateAdapter(4)

    /**
     * Returns -1 when a row with the same clientEventId was already queued.
     */
    public override suspend fun insert(entity: LogbookNoteEntity): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfLogbookNoteEntity.insertAndReturnId(_connection, entity)
    }

    /**
     * The declared Unit return means no changed-row count reaches the caller, whatever the adapter
     * computes.
     */
    public override suspend fun update(entity: LogbookNoteEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfLogbookNoteEntity.handle(_connection, entity)
    }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<LogbookNoteEntity>> = createFlow(__db, false, arrayOf("logbook_note_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM logbook_note_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // use closes the statement after reading, even if reading throws. For the Flow, this block
    // runs again on each invalidation, so every emission is a fresh full list.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // The list read here becomes the value the Flow emits.
      __readLogbookNoteEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first. A blank accountId matches nothing.
   */
  public override suspend fun pending(accountId: String): List<LogbookNoteEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM logbook_note_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // Runs on a read-only connection without a transaction, and use closes the statement
    // afterwards.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // This is the same reader observe uses, so one-shot and observed results map columns
      // identically.
      __readLogbookNoteEntity(_stmt)
    }
  }

  /** Reads every row of [_stmt] as a [LogbookNoteEntity]; columns are found by name. */
  private fun __readLogbookNoteEntity(_stmt: SQLiteStatement): MutableList<LogbookNoteEntity> {
    // Indexes are resolved by name once per query, before stepping, so the column order of SELECT
    // * does not matter. A missing column throws instead of being misread.
    val _columnIndexOfClientEventId: Int = getColumnIndexOrThrow(_stmt, "clientEventId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfEntryClientEventId: Int = getColumnIndexOrThrow(_stmt, "entryClientEventId")
    val _columnIndexOfServerEntryId: Int = getColumnIndexOrThrow(_stmt, "serverEntryId")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
    val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfServerNoteId: Int = getColumnIndexOrThrow(_stmt, "serverNoteId")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    // When no rows match, for example a blank accountId excluded by the SQL, the loop never runs
    // and an empty list is returned.
    val _result: MutableList<LogbookNoteEntity> = mutableListOf()
    // step advances to the next row and returns false after the last one, which ends the loop.
    while (_stmt.step()) {
      // Only serverEntryId, serverNoteId and lastError are checked with isNull, and the other
      // columns are read directly. attempts is read as a Long and narrowed with toInt.
      _result.add(
        LogbookNoteEntity(
          clientEventId = _stmt.getText(_columnIndexOfClientEventId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          entryClientEventId = _stmt.getText(_columnIndexOfEntryClientEventId),
          serverEntryId = if (_stmt.isNull(_columnIndexOfServerEntryId)) null else _stmt.getText(_columnIndexOfServerEntryId),
          kind = _stmt.getText(_columnIndexOfKind),
          body = _stmt.getText(_columnIndexOfBody),
          occurredAt = _stmt.getText(_columnIndexOfOccurredAt),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          serverNoteId = if (_stmt.isNull(_columnIndexOfServerNoteId)) null else _stmt.getText(_columnIndexOfServerNoteId),
          syncState = _stmt.getText(_columnIndexOfSyncState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
        ),
      )
    }
    return _result
  }
}
