/*
 * Runs HouseholdEditDao's queries on household_edit_outbox through Room's connection helpers.
 * Reads use performSuspending read-only without a transaction, and writes run writable inside one.
 * observeForSite uses createFlow, which re-runs its query whenever the table changes. Each query
 * prepares its SQL, binds parameters by 1-based position and steps the statement, then either
 * counts the changed rows or reads every row with __readHouseholdEditEntity. Insert and update go
 * through the adapter fields instead of SQL written here.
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
public class HouseholdEditDao_Impl(val __db: RoomDatabase) : HouseholdEditDao {

    /**
     * Created once with the DAO and reused by every insert.
     */
    val __insertAdapterOfHouseholdEditEntity = EntityInsertionBinder(2)

    val __updateAdapterOfHouseholdEditEntity = LogbookNoteUpdateAdapter(1)

    /**
     * A clashing clientId raises a constraint error instead of being dropped or overwritten.
     */
    public override suspend fun insert(entity: HouseholdEditEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfHouseholdEditEntity.insert(_connection, entity)
    }

    /**
     * Runs in a writable transaction, so a failed update leaves the stored row unchanged.
     */
    public override suspend fun update(entity: HouseholdEditEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfHouseholdEditEntity.handle(_connection, entity)
    }

  /**
   * true, false means read-only and outside a transaction, which is enough for a single SELECT.
   */
  public override suspend fun forSite(accountId: String, siteId: String): List<HouseholdEditEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM household_edit_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC"
    // use closes the statement even when reading a row throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, siteId)
      __readHouseholdEditEntity(_stmt)
    }
  }

  /**
   * The table list names household_edit_outbox, so any write to it, for any account or site,
   * re-runs this query and emits the new list.
   */
  public override fun observeForSite(accountId: String, siteId: String): Flow<List<HouseholdEditEntity>> = createFlow(__db, false, arrayOf("household_edit_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM household_edit_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, siteId)
      __readHouseholdEditEntity(_stmt)
    }
  }

  public override suspend fun deleteAttentionFor(accountId: String, unitId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM household_edit_outbox WHERE accountId = ? AND unitId = ? AND syncState = 'ATTENTION'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, unitId)
      // step runs the DELETE once; its boolean is ignored because a DELETE returns no rows.
      _stmt.step()
      // Reads SQLite's count of the rows changed by the statement just run, so 0 means no
      // ATTENTION row matched.
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun all(): List<HouseholdEditEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM household_edit_outbox ORDER BY createdAtEpochMs ASC"
    _connection.prepare(_sql).use { _stmt ->
      __readHouseholdEditEntity(_stmt)
    }
  }

  public override suspend fun byClientId(clientId: String): HouseholdEditEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM household_edit_outbox WHERE clientId = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientId)
      // firstOrNull gives null when no row has that clientId.
      __readHouseholdEditEntity(_stmt).firstOrNull()
    }
  }

  /**
   * Claims a waiting row; 0 means it is already being sent or settled.
   */
  public override suspend fun claimForSending(clientId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE household_edit_outbox SET syncState = 'SENDING' WHERE clientId = ? AND syncState IN ('LOCAL', 'PENDING')"
    // Because the WHERE checks syncState, of two callers claiming the same row only the first sees
    // 1; the second finds SENDING and changes nothing.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Deletes the row only while it was never tried.
   */
  public override suspend fun deleteIfLocal(clientId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM household_edit_outbox WHERE clientId = ? AND syncState = 'LOCAL' AND attempts = 0"
    // Example: a LOCAL row with attempts 0 is deleted and 1 is returned, while the same row with
    // attempts 1 stays and 0 is returned.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, clientId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * The cutoff is inclusive: with cutoff 1000, rows confirmed at 999 or 1000 are deleted and a row
   * confirmed at 1001 stays. A NULL confirmedAtEpochMs never matches, since NULL <= 1000 is not
   * true.
   */
  public override suspend fun deleteConfirmedThrough(cutoffEpochMs: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM household_edit_outbox WHERE syncState = 'CONFIRMED' AND confirmedAtEpochMs <= ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, cutoffEpochMs)
      _stmt.step()
      // Nothing is counted, so callers can't tell how many rows were purged.
      Unit
    }
  }

  /** Reads every row of [_stmt] as a [HouseholdEditEntity]; columns are found by name. */
  private fun __readHouseholdEditEntity(_stmt: SQLiteStatement): MutableList<HouseholdEditEntity> {
    // Each lookup throws if the column is missing from the result, so a renamed or dropped column
    // fails on the first read instead of reading the wrong column.
    val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfSiteId: Int = getColumnIndexOrThrow(_stmt, "siteId")
    val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
    val _columnIndexOfOp: Int = getColumnIndexOrThrow(_stmt, "op")
    val _columnIndexOfItemRef: Int = getColumnIndexOrThrow(_stmt, "itemRef")
    val _columnIndexOfFieldsJson: Int = getColumnIndexOrThrow(_stmt, "fieldsJson")
    val _columnIndexOfPreviousJson: Int = getColumnIndexOrThrow(_stmt, "previousJson")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfServerItemId: Int = getColumnIndexOrThrow(_stmt, "serverItemId")
    val _columnIndexOfConfirmedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "confirmedAtEpochMs")
    // Starts empty, so a query with no rows yields an empty list and never null.
    val _result: MutableList<HouseholdEditEntity> = mutableListOf()
    // step returns false after the last row, which ends the loop.
    while (_stmt.step()) {
      // Nullable columns are checked with isNull first, because getText and getLong have no null
      // result.
      _result.add(
        HouseholdEditEntity(
          clientId = _stmt.getText(_columnIndexOfClientId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          siteId = _stmt.getText(_columnIndexOfSiteId),
          unitId = _stmt.getText(_columnIndexOfUnitId),
          op = _stmt.getText(_columnIndexOfOp),
          itemRef = if (_stmt.isNull(_columnIndexOfItemRef)) null else _stmt.getText(_columnIndexOfItemRef),
          fieldsJson = if (_stmt.isNull(_columnIndexOfFieldsJson)) null else _stmt.getText(_columnIndexOfFieldsJson),
          previousJson = if (_stmt.isNull(_columnIndexOfPreviousJson)) null else _stmt.getText(_columnIndexOfPreviousJson),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          syncState = _stmt.getText(_columnIndexOfSyncState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
          serverItemId = if (_stmt.isNull(_columnIndexOfServerItemId)) null else _stmt.getText(_columnIndexOfServerItemId),
          confirmedAtEpochMs = if (_stmt.isNull(_columnIndexOfConfirmedAtEpochMs)) null else _stmt.getLong(_columnIndexOfConfirmedAtEpochMs),
        ),
      )
    }
    return _result
  }
}
