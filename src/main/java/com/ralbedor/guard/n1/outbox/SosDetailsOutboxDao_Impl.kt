/*
 * Implements SosDetailsOutboxDao by hand on Room connections. Each method prepares its SQL, binds
 * text by 1-based position and steps the statement, then either maps rows through one shared
 * reader or returns the changed-row count. Writes run in read-write transactions through
 * performSuspending, and pendingForAccount is a read-only call. observe rebuilds its list via
 * createFlow on every change to sos_details_outbox.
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
public class SosDetailsOutboxDao_Impl(
  __db: RoomDatabase,
) : SosDetailsOutboxDao {
  public val __db: RoomDatabase
  /**
   * Built once in init and reused by every insert call.
   */
  public val __insertAdapterOfSosDetailsOutboxEntity: EntityInsertionBinder

  init {
    this.__db = __db
    // Passes 14 to EntityInsertionBinder; each outbox DAO uses its own constant.
    this.__insertAdapterOfSosDetailsOutboxEntity = EntityInsertionBinder(14)
  }

  /** A clashing id raises a constraint error rather than being skipped. */
  public override suspend fun insert(entity: SosDetailsOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSosDetailsOutboxEntity.insert(_connection, entity)
  }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<SosDetailsOutboxEntity>> = createFlow(__db, false, arrayOf("sos_details_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM sos_details_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // Each emission prepares the statement again and maps a fresh list.
      __readSosDetailsOutboxEntity(_stmt)
    }
  }

  /**
   * Returns all of the account's entries, sent or not; flush decides which to send from
   * sosServerId and incident state.
   */
  public override suspend fun pendingForAccount(accountId: String): List<SosDetailsOutboxEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sos_details_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readSosDetailsOutboxEntity(_stmt)
    }
  }

  /**
   * Clears an entry once it has its answer, delivered or given up.
   */
  public override suspend fun updateAnswer(id: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sos_details_outbox WHERE id = ? AND accountId = ? AND accountId != ''"
    // use closes the statement whether or not step throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, id)
      _stmt.bindText(2, accountId)
      _stmt.step()
      // SQLite's change count for the delete just stepped, read on the same connection; flush does
      // not use it.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Adds one to attempts and stores the message, e.g. attempts 2 becomes 3; the row stays queued.
   */
  public override suspend fun updateError(lastError: String, id: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sos_details_outbox SET attempts = attempts + 1, lastError = ? WHERE id = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, lastError)
      _stmt.bindText(2, id)
      _stmt.bindText(3, accountId)
      _stmt.step()
      // 0 means no entry with this id belongs to the account.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * One call may update several rows: every entry queued for the same SOS without an id yet.
   */
  public override suspend fun bindServerId(sosServerId: String, sosClientEventId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sos_details_outbox SET sosServerId = ? WHERE sosClientEventId = ? AND accountId = ? AND accountId != '' AND sosServerId IS NULL"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, sosServerId)
      _stmt.bindText(2, sosClientEventId)
      _stmt.bindText(3, accountId)
      _stmt.step()
      // Returns how many entries received the id; 0 when all already had one or none exist.
      getTotalChangedRows(_connection)
    }
  }

  /** Reads every row of [_stmt] as a [SosDetailsOutboxEntity]; columns are found by name. */
  private fun __readSosDetailsOutboxEntity(_stmt: SQLiteStatement): MutableList<SosDetailsOutboxEntity> {
    // A missing column throws here before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfSosClientEventId: Int = getColumnIndexOrThrow(_stmt, "sosClientEventId")
    val _columnIndexOfSosServerId: Int = getColumnIndexOrThrow(_stmt, "sosServerId")
    val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
    val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _result: MutableList<SosDetailsOutboxEntity> = mutableListOf()
    // sosServerId and lastError are read through isNull. The other text and long columns are read
    // directly, and attempts is narrowed to Int.
    while (_stmt.step()) {
      _result.add(
        SosDetailsOutboxEntity(
          id = _stmt.getText(_columnIndexOfId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          sosClientEventId = _stmt.getText(_columnIndexOfSosClientEventId),
          sosServerId = if (_stmt.isNull(_columnIndexOfSosServerId)) null else _stmt.getText(_columnIndexOfSosServerId),
          details = _stmt.getText(_columnIndexOfDetails),
          capturedAt = _stmt.getText(_columnIndexOfCapturedAt),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
        ),
      )
    }
    // Empty when the account has no entries.
    return _result
  }
}
