/*
 * Room data access for the parcel_event_outbox table. Writes hand the entity to one of two adapter
 * fields on a writable, transactional connection. Reads prepare SQL on a connection from
 * performSuspending or createFlow, and every SELECT passes its statement to
 * __readParcelEventEntity to build entities. Every query requires accountId to equal the argument
 * and to be non-empty, so rows with an empty accountId are never returned or updated. The Flow
 * variants re-run their query whenever Room reports a change to parcel_event_outbox.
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
public class ParcelEventDao_Impl(val __db: RoomDatabase) : ParcelEventDao {

    /**
     * A single instance shared by every insert call; insert passes it the transactional connection
     * and the entity.
     */
    val __insertAdapterOfParcelEventEntity = EntityInsertionBinder(8)

    /**
     * A single instance shared by every update call, which passes it the transactional connection
     * and the entity.
     */
    val __updateAdapterOfParcelEventEntity = LogbookNoteUpdateAdapter(6)

    /**
     * Returns -1 when a row with the same clientEventId was already queued.
     */
    public override suspend fun insert(entity: ParcelEventEntity): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfParcelEventEntity.insertAndReturnId(_connection, entity)
    }

    /**
     * Runs in a write transaction like insert, but returns Unit, so a caller cannot tell whether
     * any row matched the entity.
     */
    public override suspend fun update(entity: ParcelEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfParcelEventEntity.handle(_connection, entity)
    }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<ParcelEventEntity>> = createFlow(__db, false, arrayOf("parcel_event_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM parcel_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // The statement is closed by use even if reading throws; each emission prepares it again on a
    // fresh connection.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // Invalidation is per table, so a change to any row, including rows of other accounts, makes
      // the whole list for this account read and emitted again.
      __readParcelEventEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first. A blank accountId matches nothing.
   */
  public override suspend fun pending(accountId: String): List<ParcelEventEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM parcel_event_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // A read-only connection with no transaction. pending("") returns an empty list, because rows
    // with accountId '' pass the first clause but fail the second.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // Rows are returned oldest first by createdAtEpochMs; SQL gives rows with equal timestamps
      // no defined order.
      __readParcelEventEntity(_stmt)
    }
  }

  /**
   * Same filter and order as pending, plus an exact text match on siteId.
   */
  public override suspend fun forSite(accountId: String, siteId: String): List<ParcelEventEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM parcel_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // Placeholders are 1-based and bound in the order they appear in the SQL, so accountId is 1
      // and siteId is 2.
      _stmt.bindText(2, siteId)
      __readParcelEventEntity(_stmt)
    }
  }

  /**
   * The Flow form of forSite; like observe, it re-emits on any change to the table, not only for
   * this site.
   */
  public override fun observeForSite(accountId: String, siteId: String): Flow<List<ParcelEventEntity>> = createFlow(__db, false, arrayOf("parcel_event_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM parcel_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, siteId)
      __readParcelEventEntity(_stmt)
    }
  }

  /**
   * Fills serverParcelId only on rows that still have none. For example, with three rows of
   * parcelLocalId P of which one already has an id, the call returns 2, and a repeat call returns
   * 0.
   */
  public override suspend fun bindServerParcelId(serverParcelId: String, parcelLocalId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE parcel_event_outbox SET serverParcelId = ? WHERE parcelLocalId = ? AND accountId = ? AND accountId != '' AND serverParcelId IS NULL"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, serverParcelId)
      _stmt.bindText(2, parcelLocalId)
      _stmt.bindText(3, accountId)
      // The UPDATE returns no rows, so a single step executes it.
      _stmt.step()
      // Reads SQLite's changed-row count for the most recent statement on this connection, so it
      // must run before any other statement on that connection.
      getTotalChangedRows(_connection)
    }
  }

  /** Reads every row of [_stmt] as a [ParcelEventEntity]; columns are found by name. */
  private fun __readParcelEventEntity(_stmt: SQLiteStatement): MutableList<ParcelEventEntity> {
    // Every index is looked up once, before the loop. A missing column throws instead of falling
    // back to a default.
    val _columnIndexOfClientEventId: Int = getColumnIndexOrThrow(_stmt, "clientEventId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfSiteId: Int = getColumnIndexOrThrow(_stmt, "siteId")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfParcelLocalId: Int = getColumnIndexOrThrow(_stmt, "parcelLocalId")
    val _columnIndexOfServerParcelId: Int = getColumnIndexOrThrow(_stmt, "serverParcelId")
    val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
    val _columnIndexOfUnitLabel: Int = getColumnIndexOrThrow(_stmt, "unitLabel")
    val _columnIndexOfCarrier: Int = getColumnIndexOrThrow(_stmt, "carrier")
    val _columnIndexOfTracking: Int = getColumnIndexOrThrow(_stmt, "tracking")
    val _columnIndexOfCollectorName: Int = getColumnIndexOrThrow(_stmt, "collectorName")
    val _columnIndexOfCollectorRut: Int = getColumnIndexOrThrow(_stmt, "collectorRut")
    val _columnIndexOfCollectorNote: Int = getColumnIndexOrThrow(_stmt, "collectorNote")
    val _columnIndexOfCourierName: Int = getColumnIndexOrThrow(_stmt, "courierName")
    val _columnIndexOfCourierRut: Int = getColumnIndexOrThrow(_stmt, "courierRut")
    val _columnIndexOfCourierCompany: Int = getColumnIndexOrThrow(_stmt, "courierCompany")
    val _columnIndexOfCourierCompanyOther: Int = getColumnIndexOrThrow(_stmt, "courierCompanyOther")
    val _columnIndexOfCourierIdMethod: Int = getColumnIndexOrThrow(_stmt, "courierIdMethod")
    val _columnIndexOfCourierRefused: Int = getColumnIndexOrThrow(_stmt, "courierRefused")
    val _columnIndexOfLabelRecipientName: Int = getColumnIndexOrThrow(_stmt, "labelRecipientName")
    val _columnIndexOfMatchedPersonId: Int = getColumnIndexOrThrow(_stmt, "matchedPersonId")
    val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    // With no matching rows the loop never runs, and the caller gets an empty list, not null.
    val _result: MutableList<ParcelEventEntity> = mutableListOf()
    while (_stmt.step()) {
      // Nullable columns are checked with isNull before getText. Integer columns are read as Long
      // and narrowed: attempts is truncated by toInt, and courierRefused is true for any non-zero
      // value, so 1 maps to true and 0 to false.
      _result.add(
        ParcelEventEntity(
          clientEventId = _stmt.getText(_columnIndexOfClientEventId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          siteId = _stmt.getText(_columnIndexOfSiteId),
          kind = _stmt.getText(_columnIndexOfKind),
          parcelLocalId = _stmt.getText(_columnIndexOfParcelLocalId),
          serverParcelId = if (_stmt.isNull(_columnIndexOfServerParcelId)) null else _stmt.getText(_columnIndexOfServerParcelId),
          unitId = _stmt.getText(_columnIndexOfUnitId),
          unitLabel = if (_stmt.isNull(_columnIndexOfUnitLabel)) null else _stmt.getText(_columnIndexOfUnitLabel),
          carrier = _stmt.getText(_columnIndexOfCarrier),
          tracking = if (_stmt.isNull(_columnIndexOfTracking)) null else _stmt.getText(_columnIndexOfTracking),
          collectorName = if (_stmt.isNull(_columnIndexOfCollectorName)) null else _stmt.getText(_columnIndexOfCollectorName),
          collectorRut = if (_stmt.isNull(_columnIndexOfCollectorRut)) null else _stmt.getText(_columnIndexOfCollectorRut),
          collectorNote = if (_stmt.isNull(_columnIndexOfCollectorNote)) null else _stmt.getText(_columnIndexOfCollectorNote),
          courierName = if (_stmt.isNull(_columnIndexOfCourierName)) null else _stmt.getText(_columnIndexOfCourierName),
          courierRut = if (_stmt.isNull(_columnIndexOfCourierRut)) null else _stmt.getText(_columnIndexOfCourierRut),
          courierCompany = if (_stmt.isNull(_columnIndexOfCourierCompany)) null else _stmt.getText(_columnIndexOfCourierCompany),
          courierCompanyOther = if (_stmt.isNull(_columnIndexOfCourierCompanyOther)) null else _stmt.getText(_columnIndexOfCourierCompanyOther),
          courierIdMethod = if (_stmt.isNull(_columnIndexOfCourierIdMethod)) null else _stmt.getText(_columnIndexOfCourierIdMethod),
          courierRefused = _stmt.getLong(_columnIndexOfCourierRefused).toInt() != 0,
          labelRecipientName = if (_stmt.isNull(_columnIndexOfLabelRecipientName)) null else _stmt.getText(_columnIndexOfLabelRecipientName),
          matchedPersonId = if (_stmt.isNull(_columnIndexOfMatchedPersonId)) null else _stmt.getText(_columnIndexOfMatchedPersonId),
          capturedAt = _stmt.getText(_columnIndexOfCapturedAt),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          syncState = _stmt.getText(_columnIndexOfSyncState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
        ),
      )
    }
    // A new list is built on each call or emission, so callers never share one.
    return _result
  }
}
