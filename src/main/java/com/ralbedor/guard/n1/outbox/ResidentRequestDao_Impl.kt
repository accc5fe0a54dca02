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
public class ResidentRequestDao_Impl(val __db: RoomDatabase) : ResidentRequestDao {

    val __insertAdapterOfResidentRequestEntity = EntityInsertionBinder(12)

    val __updateAdapterOfResidentRequestEntity = LogbookNoteUpdateAdapter(8)

    /**
     * Returns -1 when a row with the same clientEventId was already queued.
     */
    public override suspend fun insert(entity: ResidentRequestEntity): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfResidentRequestEntity.insertAndReturnId(_connection, entity)
    }

    /**
     * Runs in a writable transaction, so a failed update leaves the stored row unchanged.
     */
    public override suspend fun update(entity: ResidentRequestEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfResidentRequestEntity.handle(_connection, entity)
    }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<ResidentRequestEntity>> = createFlow(__db, false, arrayOf("resident_request_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM resident_request_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readResidentRequestEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first. A blank accountId matches nothing.
   */
  public override suspend fun pending(accountId: String): List<ResidentRequestEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM resident_request_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readResidentRequestEntity(_stmt)
    }
  }

  public override suspend fun forSite(accountId: String, siteId: String): List<ResidentRequestEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM resident_request_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, siteId)
      __readResidentRequestEntity(_stmt)
    }
  }

  public override fun observeForSite(accountId: String, siteId: String): Flow<List<ResidentRequestEntity>> = createFlow(__db, false, arrayOf("resident_request_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM resident_request_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, siteId)
      __readResidentRequestEntity(_stmt)
    }
  }

  /** Reads every row of [_stmt] as a [ResidentRequestEntity]; columns are found by name. */
  private fun __readResidentRequestEntity(_stmt: SQLiteStatement): MutableList<ResidentRequestEntity> {
    val _columnIndexOfClientEventId: Int = getColumnIndexOrThrow(_stmt, "clientEventId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfSiteId: Int = getColumnIndexOrThrow(_stmt, "siteId")
    val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
    val _columnIndexOfUnitLabel: Int = getColumnIndexOrThrow(_stmt, "unitLabel")
    val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
    val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
    val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfServerRequestId: Int = getColumnIndexOrThrow(_stmt, "serverRequestId")
    val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _result: MutableList<ResidentRequestEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        ResidentRequestEntity(
          clientEventId = _stmt.getText(_columnIndexOfClientEventId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          siteId = _stmt.getText(_columnIndexOfSiteId),
          unitId = _stmt.getText(_columnIndexOfUnitId),
          unitLabel = if (_stmt.isNull(_columnIndexOfUnitLabel)) null else _stmt.getText(_columnIndexOfUnitLabel),
          displayName = _stmt.getText(_columnIndexOfDisplayName),
          email = _stmt.getText(_columnIndexOfEmail),
          capturedAt = _stmt.getText(_columnIndexOfCapturedAt),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          serverRequestId = if (_stmt.isNull(_columnIndexOfServerRequestId)) null else _stmt.getText(_columnIndexOfServerRequestId),
          decision = _stmt.getText(_columnIndexOfDecision),
          syncState = _stmt.getText(_columnIndexOfSyncState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
        ),
      )
    }
    return _result
  }
}
