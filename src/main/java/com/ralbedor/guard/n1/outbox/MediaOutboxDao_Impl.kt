package com.ralbedor.guard.n1.outbox

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Room-style DAO for media_outbox. Writes run through performSuspending inside a write
 * transaction; forOwner reads without one.
 */
public class MediaOutboxDao_Impl(
  db: RoomDatabase,
) {
  private val __db: RoomDatabase

  private val __insertAdapterOfMediaOutboxEntity: EntityInsertAdapter<MediaOutboxEntity>

  private val __updateAdapterOfMediaOutboxEntity: EntityDeleteOrUpdateAdapter<MediaOutboxEntity>

  init {
    this.__db = db
    this.__insertAdapterOfMediaOutboxEntity = object : EntityInsertAdapter<MediaOutboxEntity>() {
      // OR IGNORE turns a row whose key already exists into a silent no-op. The stored row is kept
      // unchanged instead of failing the call.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `media_outbox` (`mediaId`,`incidentClientEventId`,`accountId`,`kind`,`capturedAt`,`localPath`,`state`,`attempts`,`lastError`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Slots 1 to 10 follow the column order in the INSERT text. lastError is the only nullable
      // value and is bound as SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: MediaOutboxEntity) {
        statement.bindText(1, entity.mediaId)
        statement.bindText(2, entity.incidentClientEventId)
        statement.bindText(3, entity.accountId)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.capturedAt)
        statement.bindText(6, entity.localPath)
        statement.bindText(7, entity.state)
        statement.bindLong(8, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastError)
        }
        statement.bindText(10, entity.createdAt)
      }
    }
    this.__updateAdapterOfMediaOutboxEntity = object : EntityDeleteOrUpdateAdapter<MediaOutboxEntity>() {
      // Matches on mediaId. An entity with no stored row changes nothing and raises no error.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `media_outbox` SET `mediaId` = ?,`incidentClientEventId` = ?,`accountId` = ?,`kind` = ?,`capturedAt` = ?,`localPath` = ?,`state` = ?,`attempts` = ?,`lastError` = ?,`createdAt` = ? WHERE `mediaId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MediaOutboxEntity) {
        statement.bindText(1, entity.mediaId)
        statement.bindText(2, entity.incidentClientEventId)
        statement.bindText(3, entity.accountId)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.capturedAt)
        statement.bindText(6, entity.localPath)
        statement.bindText(7, entity.state)
        statement.bindLong(8, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastError)
        }
        statement.bindText(10, entity.createdAt)
        // Slot 11 is the WHERE key. mediaId is also written back in slot 1 with the same value.
        statement.bindText(11, entity.mediaId)
      }
    }
  }

  public suspend fun insertIgnore(row: MediaOutboxEntity): Long {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfMediaOutboxEntity.insertAndReturnId(_connection, row)
    }
  }

  public suspend fun update(row: MediaOutboxEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfMediaOutboxEntity.handle(_connection, row)
    }
  }

  /**
   * Moves only rows still in 'stored' to 'linked' and clears lastError. Rows in any other state,
   * or under another account, are left alone. An empty mediaIds list yields "IN ()", which SQLite
   * treats as matching nothing.
   */
  public suspend fun markLinked(accountId: String, mediaIds: List<String>) {
    return performSuspending(__db, false, true) { _connection ->
      val _sql: String = buildString {
        append("""
        UPDATE media_outbox SET state = 'linked', lastError = NULL WHERE accountId = ?""".trimIndent())
        append(" AND mediaId IN (")
        val _inputSize: Int = mediaIds.size
        appendPlaceholders(this, _inputSize)
        append(")")
        append(" AND state = 'stored'")
      }
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountId)
      // List ids take slots 2 onward in list order, matching the placeholders appended after the
      // accountId slot.
      _argIndex = 2
      for (_item: String in mediaIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets rows left in 'linking' or 'uploading' back to 'verified', but only when localPath is
   * non-blank. Rows without a usable path keep their state, and other states are untouched.
   */
  public suspend fun recoverInterrupted(accountId: String) {
    return performSuspending(__db, false, true) { _connection ->
      val _sql: String = """
        |
        |        UPDATE media_outbox SET state = 'verified'
        |        WHERE accountId = ?
        |          AND state IN ('linking', 'uploading')
        |          AND localPath IS NOT NULL AND TRIM(localPath) != ''
        |        
        """.trimMargin()
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountId)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only, no transaction. 'linked' and 'attention' rows are excluded. capturedAt is text, so
   * rows are ordered by string comparison. That order is chronological only while every value uses
   * the same fixed-width format.
   */
  public suspend fun forOwner(accountId: String, incidentClientEventId: String):
      List<MediaOutboxEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        |
        |        SELECT * FROM media_outbox
        |        WHERE accountId = ? AND incidentClientEventId = ?
        |          AND state NOT IN ('linked', 'attention')
        |        ORDER BY capturedAt ASC
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, accountId)
    _argIndex = 2
    _stmt.bindText(_argIndex, incidentClientEventId)
    try {
      // Indices are looked up by name, so the column order of SELECT * does not matter. A missing
      // column throws before any row is read.
      val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
      val _columnIndexOfIncidentClientEventId: Int = getColumnIndexOrThrow(_stmt,
          "incidentClientEventId")
      val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
      val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<MediaOutboxEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: MediaOutboxEntity
        val _tmpMediaId: String
        _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
        val _tmpIncidentClientEventId: String
        _tmpIncidentClientEventId = _stmt.getText(_columnIndexOfIncidentClientEventId)
        val _tmpAccountId: String
        _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpCapturedAt: String
        _tmpCapturedAt = _stmt.getText(_columnIndexOfCapturedAt)
        val _tmpLocalPath: String
        _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpAttempts: Int
        // attempts is stored as a 64-bit integer. toInt keeps the low 32 bits, so values past Int
        // range would wrap.
        _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpCreatedAt: String
        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        _item =
            MediaOutboxEntity(_tmpMediaId,_tmpIncidentClientEventId,_tmpAccountId,_tmpKind,_tmpCapturedAt,_tmpLocalPath,_tmpState,_tmpAttempts,_tmpLastError,_tmpCreatedAt)
        _result.add(_item)
      }
      // No matching rows gives an empty list, never null.
      _result
    } finally {
      _stmt.close()
    }
  }
}
