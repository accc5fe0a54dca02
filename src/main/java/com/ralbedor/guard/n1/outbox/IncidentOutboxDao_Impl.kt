/*
 * Runs IncidentOutboxDao's queries on incident_outbox. Suspend reads use performSuspending
 * read-only without a transaction, and writes run writable inside one and report SQLite's
 * changed-row count. The two observe methods use createFlow, so they query again whenever
 * incident_outbox changes. Row reads share __readIncidentOutboxEntity, which maps columns by name,
 * while heldRows and the counts read result columns by position.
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
public class IncidentOutboxDao_Impl(
  __db: RoomDatabase,
) : IncidentOutboxDao {
  /**
   * The database every query runs against; it is also passed to createFlow so observers are
   * registered on it.
   */
  public val __db: RoomDatabase
  /**
   * Assigned once in init and used only by insert.
   */
  public val __insertAdapterOfIncidentOutboxEntity: EntityInsertionBinder

  init {
    this.__db = __db
    // Each outbox DAO passes its own constant to EntityInsertionBinder; this one passes 3.
    this.__insertAdapterOfIncidentOutboxEntity = EntityInsertionBinder(3)
  }

  /** Returns -1 when a row with the same clientEventId was already queued. */
  public override suspend fun insert(entity: IncidentOutboxEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfIncidentOutboxEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<IncidentOutboxEntity>> = createFlow(__db, false, arrayOf("incident_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM incident_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // use frees the statement after each run of the flow's query.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readIncidentOutboxEntity(_stmt)
    }
  }

  /**
   * Every row of every account, oldest first.
   */
  public override fun observeAll(): Flow<List<IncidentOutboxEntity>> = createFlow(__db, false, arrayOf("incident_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM incident_outbox ORDER BY createdAtEpochMs ASC"
    // There is no accountId filter, so rows of every account come back.
    _connection.prepare(_sql).use { _stmt ->
      __readIncidentOutboxEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first. A blank accountId matches nothing.
   */
  public override suspend fun pending(accountId: String): List<IncidentOutboxEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM incident_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // Bound 1-based: index 1 is the single placeholder.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readIncidentOutboxEntity(_stmt)
    }
  }

  /**
   * Rows held for a shift, counted per shift id.
   */
  public override suspend fun heldRows(accountId: String): List<HeldRows> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT heldForShiftId AS shiftId, COUNT(*) AS rowCount FROM incident_outbox WHERE accountId = ? AND accountId != '' AND heldForShiftId IS NOT NULL GROUP BY heldForShiftId"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // Reads the result columns by position: 0 is shiftId and 1 is rowCount, as in the SELECT.
      // Example: three rows held for shift s1 and one for s2 give HeldRows(s1, 3) and HeldRows(s2,
      // 1). The query has no ORDER BY, so it does not fix their order.
      buildList { while (_stmt.step()) add(HeldRows(_stmt.getText(0), _stmt.getLong(1).toInt())) }
    }
  }

  /**
   * Deleting the same event twice returns 1, then 0.
   */
  public override suspend fun delete(clientEventId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM incident_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
    // The id binds at 1 and the account at 2, in the order of the placeholders.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      _stmt.bindText(2, accountId)
      // step runs the DELETE once; its result is ignored because a DELETE returns no rows.
      _stmt.step()
      // 0 when the event was already gone or belongs to another account.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Lets callers tell whether an event is still queued for that account: 1 or more means it is.
   */
  public override suspend fun countByClientEventId(clientEventId: String, accountId: String): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM incident_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      _stmt.bindText(2, accountId)
      // COUNT(*) always yields one row; the else branch only covers an empty result.
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    }
  }

  public override suspend fun countRejectedByClientEventId(clientEventId: String, accountId: String): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM incident_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != '' AND syncState = 'ATTENTION'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientEventId)
      _stmt.bindText(2, accountId)
      // 1 or more means the event is queued and flagged ATTENTION; 0 covers both "not queued" and
      // "queued but not rejected".
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    }
  }

  /**
   * syncState is whatever string the caller passes; the query does not limit it to the states that
   * other queries use.
   */
  public override suspend fun recordFailure(syncState: String, lastError: String, clientEventId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE incident_outbox SET syncState = ?, attempts = attempts + 1, lastError = ? WHERE clientEventId = ?"
    // The row is matched by clientEventId alone, and attempts grows by one on each call.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, syncState)
      _stmt.bindText(2, lastError)
      _stmt.bindText(3, clientEventId)
      // step executes the UPDATE; the changed-row count read next is 0 when no row has that id.
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Hands the rows held for [shiftId] to the session the server opened for it.
   */
  public override suspend fun releaseHeld(sessionId: String, accountId: String, shiftId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE incident_outbox SET dutySessionId = ?, heldForShiftId = NULL WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?"
    // Example: two rows of the account held for shift s1 both get the dutySessionId and lose
    // heldForShiftId, and 2 is returned; rows held for other shifts are untouched.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, sessionId)
      _stmt.bindText(2, accountId)
      _stmt.bindText(3, shiftId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /** Reads every row of [_stmt] as a [IncidentOutboxEntity]; columns are found by name. */
  private fun __readIncidentOutboxEntity(_stmt: SQLiteStatement): MutableList<IncidentOutboxEntity> {
    // The lookups go by name and throw when a column is absent, so the entity and the table must
    // keep these names.
    val _columnIndexOfClientEventId: Int = getColumnIndexOrThrow(_stmt, "clientEventId")
    val _columnIndexOfEndpointKind: Int = getColumnIndexOrThrow(_stmt, "endpointKind")
    val _columnIndexOfSiteId: Int = getColumnIndexOrThrow(_stmt, "siteId")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
    val _columnIndexOfDutySessionId: Int = getColumnIndexOrThrow(_stmt, "dutySessionId")
    val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    // lat and lng are nullable doubles: a NULL column gives null, not 0.0.
    val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
    val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
    val _columnIndexOfNfcOrQrPayload: Int = getColumnIndexOrThrow(_stmt, "nfcOrQrPayload")
    val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
    val _columnIndexOfPhotoBase64: Int = getColumnIndexOrThrow(_stmt, "photoBase64")
    // Stored as an integer: any non-zero value reads as true.
    val _columnIndexOfPhotoAttached: Int = getColumnIndexOrThrow(_stmt, "photoAttached")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfLocalEvidencePath: Int = getColumnIndexOrThrow(_stmt, "localEvidencePath")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    // Read the same way as photoAttached: non-zero is true.
    val _columnIndexOfSosConfirmed: Int = getColumnIndexOrThrow(_stmt, "sosConfirmed")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    // attempts is read as a Long and narrowed with toInt.
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfTypeKey: Int = getColumnIndexOrThrow(_stmt, "typeKey")
    val _columnIndexOfHeldForShiftId: Int = getColumnIndexOrThrow(_stmt, "heldForShiftId")
    // An empty result gives an empty list.
    val _result: MutableList<IncidentOutboxEntity> = mutableListOf()
    // Builds one entity per row, in the query's createdAtEpochMs order.
    while (_stmt.step()) {
      _result.add(
        IncidentOutboxEntity(
          clientEventId = _stmt.getText(_columnIndexOfClientEventId),
          endpointKind = _stmt.getText(_columnIndexOfEndpointKind),
          siteId = _stmt.getText(_columnIndexOfSiteId),
          title = _stmt.getText(_columnIndexOfTitle),
          notes = _stmt.getText(_columnIndexOfNotes),
          dutySessionId = if (_stmt.isNull(_columnIndexOfDutySessionId)) null else _stmt.getText(_columnIndexOfDutySessionId),
          severity = _stmt.getText(_columnIndexOfSeverity),
          kind = _stmt.getText(_columnIndexOfKind),
          lat = if (_stmt.isNull(_columnIndexOfLat)) null else _stmt.getDouble(_columnIndexOfLat),
          lng = if (_stmt.isNull(_columnIndexOfLng)) null else _stmt.getDouble(_columnIndexOfLng),
          nfcOrQrPayload = if (_stmt.isNull(_columnIndexOfNfcOrQrPayload)) null else _stmt.getText(_columnIndexOfNfcOrQrPayload),
          photoUrl = if (_stmt.isNull(_columnIndexOfPhotoUrl)) null else _stmt.getText(_columnIndexOfPhotoUrl),
          photoBase64 = if (_stmt.isNull(_columnIndexOfPhotoBase64)) null else _stmt.getText(_columnIndexOfPhotoBase64),
          photoAttached = _stmt.getLong(_columnIndexOfPhotoAttached).toInt() != 0,
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          localEvidencePath = if (_stmt.isNull(_columnIndexOfLocalEvidencePath)) null else _stmt.getText(_columnIndexOfLocalEvidencePath),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          sosConfirmed = _stmt.getLong(_columnIndexOfSosConfirmed).toInt() != 0,
          syncState = _stmt.getText(_columnIndexOfSyncState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
          typeKey = if (_stmt.isNull(_columnIndexOfTypeKey)) null else _stmt.getText(_columnIndexOfTypeKey),
          heldForShiftId = if (_stmt.isNull(_columnIndexOfHeldForShiftId)) null else _stmt.getText(_columnIndexOfHeldForShiftId),
        ),
      )
    }
    return _result
  }
}
