/*
 * Keeps the logbook_event_outbox queue: events are inserted and updated in write transactions,
 * read per account or per site as lists or Flows, and deleted or released by id. Events can be
 * held for a shift; heldRows counts them per shift, and releaseHeld moves all of one shift's rows
 * into a duty session and clears the hold. Every query except serverId adds accountId != '', so a
 * blank account id reads and changes nothing. All row queries go through one reader that maps
 * columns by name and return rows oldest first by createdAtEpochMs.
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
public class LogbookEventDao_Impl(val __db: RoomDatabase) : LogbookEventDao {

    /**
     * Shared by every insert call; its result is passed straight back as insert's return value.
     */
    val __insertAdapterOfLogbookEventEntity = EntityInsertionBinder(5)

    /**
     * Used only by update, which runs in the same write-transaction mode as insert.
     */
    val __updateAdapterOfLogbookEventEntity = LogbookNoteUpdateAdapter(3)

    /**
     * Returns -1 when a row with the same clientEventId was already queued.
     */
    public override suspend fun insert(entity: LogbookEventEntity): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfLogbookEventEntity.insertAndReturnId(_connection, entity)
    }

    public override suspend fun update(entity: LogbookEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfLogbookEventEntity.handle(_connection, entity)
    }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<LogbookEventEntity>> = createFlow(__db, false, arrayOf("logbook_event_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // observe and pending share this SQL and reader, so the Flow and the one-shot list agree on
      // filtering and order.
      __readLogbookEventEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first. A blank accountId matches nothing.
   */
  public override suspend fun pending(accountId: String): List<LogbookEventEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readLogbookEventEntity(_stmt)
    }
  }

  /**
   * Rows held for a shift, counted per shift id.
   */
  public override suspend fun heldRows(accountId: String): List<HeldRows> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT heldForShiftId AS shiftId, COUNT(*) AS rowCount FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' AND heldForShiftId IS NOT NULL GROUP BY heldForShiftId"
    // Rows whose heldForShiftId is NULL are left out, and with no ORDER BY the groups come back in
    // no set order. Example: three rows held for shift A and one for B give two entries, with
    // counts 3 and 1.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // Columns are read by position, matching the select list: 0 is shiftId and 1 is rowCount,
      // narrowed from a long with toInt.
      buildList { while (_stmt.step()) add(HeldRows(_stmt.getText(0), _stmt.getLong(1).toInt())) }
    }
  }

  public override suspend fun forSite(accountId: String, siteId: String): List<LogbookEventEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // Parameters bind in the order the ? marks appear: accountId first, then siteId.
      _stmt.bindText(2, siteId)
      __readLogbookEventEntity(_stmt)
    }
  }

  /**
   * The Flow watches the whole table, so a change to any site's rows re-runs this query and emits
   * again, possibly an unchanged list.
   */
  public override fun observeForSite(accountId: String, siteId: String): Flow<List<LogbookEventEntity>> = createFlow(__db, false, arrayOf("logbook_event_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, siteId)
      __readLogbookEventEntity(_stmt)
    }
  }

  /**
   * The server entry id of a queued event, or null while it has none.
   */
  public override suspend fun serverId(clientEventId: String): String? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT serverEntryId FROM logbook_event_outbox WHERE clientEventId = ?"
    // This query has no account filter; clientEventId is the primary key, so at most one row
    // matches.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      // Null comes back both when no row exists and when the row's serverEntryId is NULL, so a
      // caller cannot tell the two apart.
      if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
    }
  }

  public override suspend fun delete(clientEventId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM logbook_event_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      _stmt.bindText(2, accountId)
      // step runs the DELETE; the changed-row count must be read afterwards on the same
      // connection, before another statement runs on it.
      _stmt.step()
      // Gives 0 when the id is unknown, belongs to another account or the account is blank, and 1
      // otherwise, since clientEventId is unique.
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun releaseHeld(sessionId: String, accountId: String, shiftId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE logbook_event_outbox SET dutySessionId = ?, heldForShiftId = NULL WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?"
    // The SET value is the first ? in the text, so sessionId binds at 1 and the WHERE values
    // follow; reordering the binds would write the wrong ids.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, sessionId)
      _stmt.bindText(2, accountId)
      _stmt.bindText(3, shiftId)
      _stmt.step()
      // Example: four rows held for shift S give 4. Afterwards heldRows no longer lists S, because
      // their heldForShiftId is NULL.
      getTotalChangedRows(_connection)
    }
  }

  /** Reads every row of [_stmt] as a [LogbookEventEntity]; columns are found by name. */
  private fun __readLogbookEventEntity(_stmt: SQLiteStatement): MutableList<LogbookEventEntity> {
    // Indexes come from names, so SELECT * works whatever the table's column order; any missing
    // column throws before a row is read.
    val _columnIndexOfClientEventId: Int = getColumnIndexOrThrow(_stmt, "clientEventId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfSiteId: Int = getColumnIndexOrThrow(_stmt, "siteId")
    val _columnIndexOfDutySessionId: Int = getColumnIndexOrThrow(_stmt, "dutySessionId")
    val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
    val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
    val _columnIndexOfPhotoSha256: Int = getColumnIndexOrThrow(_stmt, "photoSha256")
    val _columnIndexOfPhotoSizeBytes: Int = getColumnIndexOrThrow(_stmt, "photoSizeBytes")
    val _columnIndexOfClientMediaId: Int = getColumnIndexOrThrow(_stmt, "clientMediaId")
    val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
    val _columnIndexOfServerEntryId: Int = getColumnIndexOrThrow(_stmt, "serverEntryId")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfHeldForShiftId: Int = getColumnIndexOrThrow(_stmt, "heldForShiftId")
    val _columnIndexOfMorePhotos: Int = getColumnIndexOrThrow(_stmt, "morePhotos")
    val _result: MutableList<LogbookEventEntity> = mutableListOf()
    // Each column that maps to a nullable field is checked with isNull first; morePhotos is read
    // as plain text and only decoded later, in toItem.
    while (_stmt.step()) {
      _result.add(
        LogbookEventEntity(
          clientEventId = _stmt.getText(_columnIndexOfClientEventId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          siteId = _stmt.getText(_columnIndexOfSiteId),
          dutySessionId = if (_stmt.isNull(_columnIndexOfDutySessionId)) null else _stmt.getText(_columnIndexOfDutySessionId),
          entryType = _stmt.getText(_columnIndexOfEntryType),
          title = _stmt.getText(_columnIndexOfTitle),
          body = _stmt.getText(_columnIndexOfBody),
          capturedAt = _stmt.getText(_columnIndexOfCapturedAt),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          photoPath = if (_stmt.isNull(_columnIndexOfPhotoPath)) null else _stmt.getText(_columnIndexOfPhotoPath),
          photoSha256 = if (_stmt.isNull(_columnIndexOfPhotoSha256)) null else _stmt.getText(_columnIndexOfPhotoSha256),
          photoSizeBytes = if (_stmt.isNull(_columnIndexOfPhotoSizeBytes)) null else _stmt.getLong(_columnIndexOfPhotoSizeBytes),
          clientMediaId = if (_stmt.isNull(_columnIndexOfClientMediaId)) null else _stmt.getText(_columnIndexOfClientMediaId),
          mediaId = if (_stmt.isNull(_columnIndexOfMediaId)) null else _stmt.getText(_columnIndexOfMediaId),
          serverEntryId = if (_stmt.isNull(_columnIndexOfServerEntryId)) null else _stmt.getText(_columnIndexOfServerEntryId),
          syncState = _stmt.getText(_columnIndexOfSyncState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
          heldForShiftId = if (_stmt.isNull(_columnIndexOfHeldForShiftId)) null else _stmt.getText(_columnIndexOfHeldForShiftId),
          morePhotos = _stmt.getText(_columnIndexOfMorePhotos),
        ),
      )
    }
    // A query with no rows returns an empty list.
    return _result
  }
}
