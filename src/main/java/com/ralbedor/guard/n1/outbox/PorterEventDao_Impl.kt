/*
 * Stores and reads the porter event outbox in SQLite through Room: each suspend method borrows a
 * connection from performSuspending, and the two observe methods use createFlow, which re-runs
 * their query whenever porter_event_outbox changes. Every query filtered by account also demands
 * accountId != '', so a blank account id reads, deletes and binds nothing. The write methods
 * return a changed-row count read from the same connection right after the statement runs, and
 * that count tells the caller whether its condition held. All list queries map rows through one
 * shared reader and return them oldest first by createdAtEpochMs.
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

/**
 * __db is the only source of connections; every method below opens its work through it, so all of
 * them see the same database and its change tracking.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PorterEventDao_Impl(val __db: RoomDatabase) : PorterEventDao {

    /**
     * One adapter instance is kept for the life of the DAO and reused by each insert call.
     */
    val __insertAdapterOfPorterEventEntity = EntityInsertionBinder(9)

    val __updateAdapterOfPorterEventEntity = LogbookNoteUpdateAdapter(7)

    /**
     * Returns -1 when a row with the same clientEventId was already queued.
     */
    public override suspend fun insert(entity: PorterEventEntity): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfPorterEventEntity.insertAndReturnId(_connection, entity)
    }

    /**
     * Runs in a write transaction like insert, but returns Unit, so the caller cannot tell whether
     * any row matched the entity.
     */
    public override suspend fun update(entity: PorterEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfPorterEventEntity.handle(_connection, entity)
    }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<PorterEventEntity>> = createFlow(__db, false, arrayOf("porter_event_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM porter_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // use closes the prepared statement even if row mapping throws, so each re-run of the flow
    // prepares a fresh one.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // The flow re-runs this query after any change to porter_event_outbox, including changes to
      // other accounts' rows, so collectors can receive a list equal to the previous one.
      __readPorterEventEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first. A blank accountId matches nothing.
   */
  public override suspend fun pending(accountId: String): List<PorterEventEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM porter_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // performSuspending is called with read-only true and transaction false here, since the query
    // only reads and needs no write lock.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readPorterEventEntity(_stmt)
    }
  }

  /**
   * Same ordering and blank-account guard as pending, narrowed to one site.
   */
  public override suspend fun forSite(accountId: String, siteId: String): List<PorterEventEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM porter_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // Bind indexes follow the placeholder order in the SQL: 1 is accountId, 2 is siteId;
      // swapping them would silently match nothing.
      _stmt.bindText(2, siteId)
      __readPorterEventEntity(_stmt)
    }
  }

  /**
   * Flow form of forSite; like observe, it is triggered by any change to the table, not only to
   * this site's rows.
   */
  public override fun observeForSite(accountId: String, siteId: String): Flow<List<PorterEventEntity>> = createFlow(__db, false, arrayOf("porter_event_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM porter_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, siteId)
      __readPorterEventEntity(_stmt)
    }
  }

  /**
   * Deletes the event only while it was never tried, or when it needs attention.
   */
  public override suspend fun deleteIfUnsent(clientEventId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM porter_event_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != '' AND ((syncState = 'LOCAL' AND attempts = 0) OR syncState = 'ATTENTION')"
    // Example: a LOCAL row with attempts 0 is deleted and 1 is returned; a LOCAL row with attempts
    // 1, or a SENDING row, is kept and 0 is returned.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      _stmt.bindText(2, accountId)
      _stmt.step()
      // getTotalChangedRows reads the count of the statement just stepped on this connection, so
      // it must come right after step and before any other statement.
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun delete(clientEventId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM porter_event_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      _stmt.bindText(2, accountId)
      _stmt.step()
      // Unlike deleteIfUnsent, there is no syncState condition here, so a row in any state,
      // SENDING included, is removed.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Moves the event to SENDING only from [fromState]; 0 means another flush holds it.
   */
  public override suspend fun claim(clientEventId: String, fromState: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE porter_event_outbox SET syncState = 'SENDING' WHERE clientEventId = ? AND syncState = ?"
    // Works as a compare-and-set: if two flushes claim the same event from LOCAL, the first turns
    // it into SENDING and gets 1, and the second then finds SENDING instead of LOCAL and gets 0.
    // This query does not filter by accountId.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      _stmt.bindText(2, fromState)
      _stmt.step()
      // The caller should send the event only when this is 1.
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun bindServerVisitId(serverVisitId: String, visitLocalId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE porter_event_outbox SET serverVisitId = ? WHERE visitLocalId = ? AND accountId = ? AND accountId != '' AND serverVisitId IS NULL"
    // IS NULL keeps a visit id that is already bound from being overwritten. One call can update
    // several rows: three queued events of one visit return 3, and a repeat call returns 0.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, serverVisitId)
      _stmt.bindText(2, visitLocalId)
      _stmt.bindText(3, accountId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /** Reads every row of [_stmt] as a [PorterEventEntity]; columns are found by name. */
  private fun __readPorterEventEntity(_stmt: SQLiteStatement): MutableList<PorterEventEntity> {
    // getColumnIndexOrThrow throws if a column is absent from the result, so every query passed to
    // this reader must select the full row; the indexes are looked up once, before the row loop.
    val _columnIndexOfClientEventId: Int = getColumnIndexOrThrow(_stmt, "clientEventId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfSiteId: Int = getColumnIndexOrThrow(_stmt, "siteId")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfVisitLocalId: Int = getColumnIndexOrThrow(_stmt, "visitLocalId")
    val _columnIndexOfServerVisitId: Int = getColumnIndexOrThrow(_stmt, "serverVisitId")
    val _columnIndexOfPersonType: Int = getColumnIndexOrThrow(_stmt, "personType")
    val _columnIndexOfDocType: Int = getColumnIndexOrThrow(_stmt, "docType")
    val _columnIndexOfDocNumber: Int = getColumnIndexOrThrow(_stmt, "docNumber")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
    val _columnIndexOfUnitLabel: Int = getColumnIndexOrThrow(_stmt, "unitLabel")
    val _columnIndexOfBlockedEntryId: Int = getColumnIndexOrThrow(_stmt, "blockedEntryId")
    val _columnIndexOfBlockedNote: Int = getColumnIndexOrThrow(_stmt, "blockedNote")
    val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfPlate: Int = getColumnIndexOrThrow(_stmt, "plate")
    val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
    val _columnIndexOfRejectReason: Int = getColumnIndexOrThrow(_stmt, "rejectReason")
    val _columnIndexOfInvitationId: Int = getColumnIndexOrThrow(_stmt, "invitationId")
    val _columnIndexOfAccessPointId: Int = getColumnIndexOrThrow(_stmt, "accessPointId")
    val _columnIndexOfVisitKind: Int = getColumnIndexOrThrow(_stmt, "visitKind")
    val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
    val _columnIndexOfAuthorizedBy: Int = getColumnIndexOrThrow(_stmt, "authorizedBy")
    val _columnIndexOfAuthorizedUnitId: Int = getColumnIndexOrThrow(_stmt, "authorizedUnitId")
    val _columnIndexOfAuthorizedResidentId: Int = getColumnIndexOrThrow(_stmt, "authorizedResidentId")
    val _columnIndexOfAuthorizedMethod: Int = getColumnIndexOrThrow(_stmt, "authorizedMethod")
    val _columnIndexOfDestinationArea: Int = getColumnIndexOrThrow(_stmt, "destinationArea")
    val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
    val _columnIndexOfStayMinutes: Int = getColumnIndexOrThrow(_stmt, "stayMinutes")
    val _columnIndexOfStayAllDay: Int = getColumnIndexOrThrow(_stmt, "stayAllDay")
    val _columnIndexOfParkingSpace: Int = getColumnIndexOrThrow(_stmt, "parkingSpace")
    // Stays empty when the query matches no rows, so callers get an empty list rather than null.
    val _result: MutableList<PorterEventEntity> = mutableListOf()
    while (_stmt.step()) {
      // Columns that may hold NULL are checked with isNull before reading; the others are read
      // directly. stayAllDay comes back as an integer and any nonzero value becomes true, while
      // attempts, stayMinutes and parkingSpace are read as longs and narrowed to Int.
      _result.add(
        PorterEventEntity(
          clientEventId = _stmt.getText(_columnIndexOfClientEventId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          siteId = _stmt.getText(_columnIndexOfSiteId),
          kind = _stmt.getText(_columnIndexOfKind),
          visitLocalId = _stmt.getText(_columnIndexOfVisitLocalId),
          serverVisitId = if (_stmt.isNull(_columnIndexOfServerVisitId)) null else _stmt.getText(_columnIndexOfServerVisitId),
          personType = _stmt.getText(_columnIndexOfPersonType),
          docType = _stmt.getText(_columnIndexOfDocType),
          docNumber = _stmt.getText(_columnIndexOfDocNumber),
          name = _stmt.getText(_columnIndexOfName),
          unitId = if (_stmt.isNull(_columnIndexOfUnitId)) null else _stmt.getText(_columnIndexOfUnitId),
          unitLabel = if (_stmt.isNull(_columnIndexOfUnitLabel)) null else _stmt.getText(_columnIndexOfUnitLabel),
          blockedEntryId = if (_stmt.isNull(_columnIndexOfBlockedEntryId)) null else _stmt.getText(_columnIndexOfBlockedEntryId),
          blockedNote = if (_stmt.isNull(_columnIndexOfBlockedNote)) null else _stmt.getText(_columnIndexOfBlockedNote),
          capturedAt = _stmt.getText(_columnIndexOfCapturedAt),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          syncState = _stmt.getText(_columnIndexOfSyncState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
          plate = if (_stmt.isNull(_columnIndexOfPlate)) null else _stmt.getText(_columnIndexOfPlate),
          outcome = _stmt.getText(_columnIndexOfOutcome),
          rejectReason = if (_stmt.isNull(_columnIndexOfRejectReason)) null else _stmt.getText(_columnIndexOfRejectReason),
          invitationId = if (_stmt.isNull(_columnIndexOfInvitationId)) null else _stmt.getText(_columnIndexOfInvitationId),
          accessPointId = if (_stmt.isNull(_columnIndexOfAccessPointId)) null else _stmt.getText(_columnIndexOfAccessPointId),
          visitKind = _stmt.getText(_columnIndexOfVisitKind),
          company = if (_stmt.isNull(_columnIndexOfCompany)) null else _stmt.getText(_columnIndexOfCompany),
          authorizedBy = if (_stmt.isNull(_columnIndexOfAuthorizedBy)) null else _stmt.getText(_columnIndexOfAuthorizedBy),
          authorizedUnitId = if (_stmt.isNull(_columnIndexOfAuthorizedUnitId)) null else _stmt.getText(_columnIndexOfAuthorizedUnitId),
          authorizedResidentId = if (_stmt.isNull(_columnIndexOfAuthorizedResidentId)) null else _stmt.getText(_columnIndexOfAuthorizedResidentId),
          authorizedMethod = if (_stmt.isNull(_columnIndexOfAuthorizedMethod)) null else _stmt.getText(_columnIndexOfAuthorizedMethod),
          destinationArea = if (_stmt.isNull(_columnIndexOfDestinationArea)) null else _stmt.getText(_columnIndexOfDestinationArea),
          note = if (_stmt.isNull(_columnIndexOfNote)) null else _stmt.getText(_columnIndexOfNote),
          stayMinutes = if (_stmt.isNull(_columnIndexOfStayMinutes)) null else _stmt.getLong(_columnIndexOfStayMinutes).toInt(),
          stayAllDay = _stmt.getLong(_columnIndexOfStayAllDay).toInt() != 0,
          parkingSpace = if (_stmt.isNull(_columnIndexOfParkingSpace)) null else _stmt.getLong(_columnIndexOfParkingSpace).toInt(),
        ),
      )
    }
    // The list keeps the row order of the query, so it is oldest first by createdAtEpochMs; rows
    // with an equal timestamp have no fixed order between them.
    return _result
  }
}
