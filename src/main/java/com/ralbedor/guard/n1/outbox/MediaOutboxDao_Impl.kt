/*
 * Reads and writes the media_outbox table, which queues captured photos per account and incident.
 * Inserts and updates go through two adapters built once in init. Every other query is hand-built
 * SQL with its arguments bound by position, and all reads decode through __readMediaOutboxEntity.
 * Writes run on a writable connection inside a transaction; reads do not. The state column drives
 * the rules: markLinked moves 'stored' rows to 'linked', setLinkPath skips 'linked' and
 * 'attention' rows, and deleteUnlinked removes everything except 'linked' rows.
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

import androidx.room.util.appendPlaceholders

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class MediaOutboxDao_Impl(
  db: RoomDatabase,
) : MediaOutboxDao {
  /**
   * Shared by every method, each of which hands it to performSuspending or createFlow to get the
   * connection its statements run on.
   */
  public val __db: RoomDatabase

  /**
   * Only insertIgnore writes through this adapter, and the row id it returns goes straight back to
   * the caller.
   */
  private val __insertAdapterOfMediaOutboxEntity: EntityInsertionBinder

  /**
   * Only update uses this adapter; it is built once here and reused for every call.
   */
  private val __updateAdapterOfMediaOutboxEntity: LogbookNoteUpdateAdapter

  init {
    this.__db = db
    // OR IGNORE: a second row with the same clientMediaId keeps the first one.
    this.__insertAdapterOfMediaOutboxEntity = EntityInsertionBinder(7)
    this.__updateAdapterOfMediaOutboxEntity = LogbookNoteUpdateAdapter(5)
  }

  /** Returns -1 when a row with the same clientMediaId was already queued. */
  public override suspend fun insertIgnore(row: MediaOutboxEntity): Long {
    // The flag pair means not read-only and inside a transaction; every write method below passes
    // the same pair.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfMediaOutboxEntity.insertAndReturnId(_connection, row)
    }
  }

  public override suspend fun update(row: MediaOutboxEntity) {
    // Runs on the same writable, transactional connection as insertIgnore; update returns nothing
    // to its caller.
    return performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfMediaOutboxEntity.handle(_connection, row)
    }
  }

  public override suspend fun markLinked(accountId: String, mediaIds: List<String>) {
    return performSuspending(__db, false, true) { _connection ->
      val _sql: String = buildString {
        append("""
        UPDATE media_outbox SET state = 'linked', lastError = NULL WHERE accountId = ?""".trimIndent())
        append(" AND mediaId IN (")
        val _inputSize: Int = mediaIds.size
        // Adds one placeholder per id, so with mediaIds [a, b] the SQL ends in "mediaId IN (?,?)
        // AND state = 'stored'". An empty list gives IN (), which SQLite treats as matching
        // nothing, so no row changes.
        appendPlaceholders(this, _inputSize)
        append(")")
        // Only rows still in 'stored' become 'linked' with lastError cleared; rows in any other
        // state keep both.
        append(" AND state = 'stored'")
      }
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountId)
      _argIndex = 2
      // Ids take indexes 2 onward, in the same order as the placeholders built above; accountId
      // already holds index 1.
      for (_item: String in mediaIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      try {
        // A single step runs the UPDATE; the finally closes the statement even when step throws.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only, no transaction. Every photo queued for the incident, in any state.
   */
  public override suspend fun forOwner(accountId: String, incidentClientEventId: String):
      List<MediaOutboxEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM media_outbox WHERE accountId = ? AND incidentClientEventId = ?"
    // Unlike pending and observe, this query has no accountId != '' guard, so an empty accountId
    // matches rows stored with an empty one.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, accountId)
    _argIndex = 2
    _stmt.bindText(_argIndex, incidentClientEventId)
    try {
      // Yields an empty list when nothing matches; the statement is closed before the list is
      // returned.
      __readMediaOutboxEntity(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Rows of [accountId], oldest first; re-emits whenever the table changes.
   */
  public override fun observe(accountId: String): Flow<List<MediaOutboxEntity>> = createFlow(__db, false, arrayOf("media_outbox")) { _connection ->
    val _sql: String = "SELECT * FROM media_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // The block runs again for each emission, so each run prepares a fresh statement, which use
    // then closes.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readMediaOutboxEntity(_stmt)
    }
  }

  /**
   * Rows of [accountId], oldest first. A blank accountId matches nothing.
   */
  public override suspend fun pending(accountId: String): List<MediaOutboxEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM media_outbox WHERE accountId = ? AND accountId != '' ORDER BY createdAtEpochMs ASC"
    // Runs the same SQL as observe, but only once, on a read-only connection with no transaction.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readMediaOutboxEntity(_stmt)
    }
  }

  /**
   * Deletes the incident's rows in every state except 'linked' and returns how many went: states
   * stored, stored and linked give 2 and leave the linked row. Rows whose incidentClientEventId is
   * NULL never match the equality.
   */
  public override suspend fun deleteUnlinked(accountId: String, incidentClientEventId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM media_outbox WHERE accountId = ? AND incidentClientEventId = ? AND state != 'linked'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, incidentClientEventId)
      _stmt.step()
      // The count is read on the same connection right after step, so it reflects this DELETE.
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun setLinkPath(linkPath: String, accountId: String, incidentClientEventId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_outbox SET linkPath = ? WHERE accountId = ? AND incidentClientEventId = ? AND state NOT IN ('linked', 'attention')"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, linkPath)
      _stmt.bindText(2, accountId)
      _stmt.bindText(3, incidentClientEventId)
      _stmt.step()
      Unit
    }
  }

  /** Reads every row of [_stmt] as a [MediaOutboxEntity]; columns are found by name. */
  private fun __readMediaOutboxEntity(_stmt: SQLiteStatement): MutableList<MediaOutboxEntity> {
    // Columns are looked up by name, so their order in SELECT * does not matter, and a missing
    // column throws here instead of producing misread rows.
    val _columnIndexOfClientMediaId: Int = getColumnIndexOrThrow(_stmt, "clientMediaId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfIncidentClientEventId: Int = getColumnIndexOrThrow(_stmt, "incidentClientEventId")
    val _columnIndexOfIsSos: Int = getColumnIndexOrThrow(_stmt, "isSos")
    val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
    val _columnIndexOfCapturedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "capturedAtEpochMs")
    val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
    val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
    val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
    val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
    val _columnIndexOfUploadUrl: Int = getColumnIndexOrThrow(_stmt, "uploadUrl")
    val _columnIndexOfUploadUrlExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "uploadUrlExpiresAtEpochMs")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
    val _columnIndexOfSiteId: Int = getColumnIndexOrThrow(_stmt, "siteId")
    val _columnIndexOfLinkPath: Int = getColumnIndexOrThrow(_stmt, "linkPath")
    val _result: MutableList<MediaOutboxEntity> = mutableListOf()
    // step returns true while a row is available, so an empty result set yields an empty list.
    while (_stmt.step()) {
      // isSos is stored as an integer, and any nonzero value, such as 2, reads as true. attempts
      // is narrowed with toInt. Nullable columns are checked with isNull first because getText and
      // getLong return non-null types.
      _result.add(
        MediaOutboxEntity(
          clientMediaId = _stmt.getText(_columnIndexOfClientMediaId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          incidentClientEventId = if (_stmt.isNull(_columnIndexOfIncidentClientEventId)) null else _stmt.getText(_columnIndexOfIncidentClientEventId),
          isSos = _stmt.getLong(_columnIndexOfIsSos).toInt() != 0,
          localFilePath = _stmt.getText(_columnIndexOfLocalFilePath),
          capturedAtEpochMs = _stmt.getLong(_columnIndexOfCapturedAtEpochMs),
          sha256 = _stmt.getText(_columnIndexOfSha256),
          sizeBytes = _stmt.getLong(_columnIndexOfSizeBytes),
          mimeType = _stmt.getText(_columnIndexOfMimeType),
          state = _stmt.getText(_columnIndexOfState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          mediaId = if (_stmt.isNull(_columnIndexOfMediaId)) null else _stmt.getText(_columnIndexOfMediaId),
          uploadUrl = if (_stmt.isNull(_columnIndexOfUploadUrl)) null else _stmt.getText(_columnIndexOfUploadUrl),
          uploadUrlExpiresAtEpochMs = if (_stmt.isNull(_columnIndexOfUploadUrlExpiresAtEpochMs)) null else _stmt.getLong(_columnIndexOfUploadUrlExpiresAtEpochMs),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
          createdAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
          siteId = _stmt.getText(_columnIndexOfSiteId),
          linkPath = if (_stmt.isNull(_columnIndexOfLinkPath)) null else _stmt.getText(_columnIndexOfLinkPath),
        ),
      )
    }
    return _result
  }
}
