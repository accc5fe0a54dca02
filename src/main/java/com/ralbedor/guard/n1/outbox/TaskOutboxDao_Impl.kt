/*
 * Room-style data access for the task_outbox table. insert and delete each run in a write
 * transaction through performSuspending. pending runs one read-only query. observe runs the same
 * query inside createFlow, which runs it again whenever task_outbox changes. Both queries hand
 * their statement to __readTaskOutboxEntity, which turns the rows into entities.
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
public class TaskOutboxDao_Impl(
  __db: RoomDatabase,
) : TaskOutboxDao {
  public val __db: RoomDatabase
  public val __insertAdapterOfTaskOutboxEntity: EntityInsertionBinder

  init {
    this.__db = __db
    // Passes 15 to EntityInsertionBinder; each outbox DAO uses its own constant.
    this.__insertAdapterOfTaskOutboxEntity = EntityInsertionBinder(15)
  }

  /** Returns -1 when a row with the same clientEventId was already queued. */
  public override suspend fun insert(entity: TaskOutboxEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskOutboxEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<TaskOutboxEntity>> = createFlow(__db, false, arrayOf("task_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM task_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // All rows are read into the list before use closes the statement, so each emission carries
      // a complete list.
      __readTaskOutboxEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first. A blank accountId matches nothing.
   */
  public override suspend fun pending(accountId: String): List<TaskOutboxEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM task_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readTaskOutboxEntity(_stmt)
    }
  }

  public override suspend fun delete(clientEventId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM task_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      // The SQL's accountId != '' check means a blank accountId deletes nothing, so the count is
      // 0.
      _stmt.bindText(2, accountId)
      // A DELETE yields no rows, so the Boolean from step is not used; the call only runs the
      // statement.
      _stmt.step()
      // Counts the rows the DELETE just changed on this connection: 0 when no row matched the
      // clientEventId and account.
      getTotalChangedRows(_connection)
    }
  }

  /** Reads every row of [_stmt] as a [TaskOutboxEntity]; columns are found by name. */
  private fun __readTaskOutboxEntity(_stmt: SQLiteStatement): MutableList<TaskOutboxEntity> {
    // Column indices are found once by name, before the loop, so the column order of SELECT * does
    // not matter; a missing column throws.
    val _columnIndexOfClientEventId: Int = getColumnIndexOrThrow(_stmt, "clientEventId")
    val _columnIndexOfInstanceId: Int = getColumnIndexOrThrow(_stmt, "instanceId")
    val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _result: MutableList<TaskOutboxEntity> = mutableListOf()
    // step returns false after the last row, so a query with no matches returns an empty list.
    while (_stmt.step()) {
      // photoUri is the only column checked for SQL NULL; every other column is read as non-null.
      _result.add(
        TaskOutboxEntity(
          clientEventId = _stmt.getText(_columnIndexOfClientEventId),
          instanceId = _stmt.getText(_columnIndexOfInstanceId),
          photoUri = if (_stmt.isNull(_columnIndexOfPhotoUri)) null else _stmt.getText(_columnIndexOfPhotoUri),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          accountId = _stmt.getText(_columnIndexOfAccountId),
        ),
      )
    }
    return _result
  }
}
