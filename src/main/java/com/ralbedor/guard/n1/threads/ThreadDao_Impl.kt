package com.ralbedor.guard.n1.threads

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Each method runs on one connection through performSuspending. Reads pass read-only with no
 * transaction, and writes pass writable inside a transaction.
 */
class ThreadDao_Impl(
  __db: RoomDatabase,
) : ThreadDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfThreadRow: EntityInsertAdapter<ThreadRow>

  private val __insertAdapterOfThreadMessageRow: EntityInsertAdapter<ThreadMessageRow>

  /**
   * Same columns as the adapter above, but with INSERT OR IGNORE. On a key conflict the existing
   * row stays as it is instead of being replaced.
   */
  private val __insertAdapterOfThreadMessageRow_1: EntityInsertAdapter<ThreadMessageRow>

  private val __updateAdapterOfThreadMessageRow: EntityDeleteOrUpdateAdapter<ThreadMessageRow>

  init {
    this.__db = __db
    // With OR REPLACE, a row that conflicts on the key is deleted and then inserted again. Every
    // column is overwritten, not merged.
    this.__insertAdapterOfThreadRow = object : EntityInsertAdapter<ThreadRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `thread` (`id`,`topic`,`resolved`,`updatedAt`,`lastSeq`,`lastAuthor`,`lastExcerpt`,`lastAt`,`viewedAt`,`trashed`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Bind indexes start at 1 and must follow the column list in the query above. Reordering one
      // without the other puts values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ThreadRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.topic)
        // Booleans are stored as 0 or 1 and read back as != 0, so any nonzero value reads as true.
        val _tmp: Int = if (entity.resolved) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.updatedAt)
        val _tmpLastSeq: Long? = entity.lastSeq
        // Nullable fields bind an explicit NULL rather than a default value.
        if (_tmpLastSeq == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLastSeq)
        }
        val _tmpLastAuthor: String? = entity.lastAuthor
        if (_tmpLastAuthor == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLastAuthor)
        }
        val _tmpLastExcerpt: String? = entity.lastExcerpt
        if (_tmpLastExcerpt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastExcerpt)
        }
        statement.bindLong(8, entity.lastAt)
        statement.bindLong(9, entity.viewedAt)
        val _tmp_1: Int = if (entity.trashed) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfThreadMessageRow = object : EntityInsertAdapter<ThreadMessageRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `thread_message` (`id`,`threadId`,`seq`,`authorUserId`,`authorName`,`text`,`createdAt`,`refId`,`reactions`,`mine`,`editedAt`,`drafted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ThreadMessageRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.threadId)
        statement.bindLong(3, entity.seq)
        val _tmpAuthorUserId: String? = entity.authorUserId
        if (_tmpAuthorUserId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAuthorUserId)
        }
        statement.bindText(5, entity.authorName)
        statement.bindText(6, entity.text)
        statement.bindLong(7, entity.createdAt)
        val _tmpRefId: String? = entity.refId
        if (_tmpRefId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRefId)
        }
        statement.bindText(9, entity.reactions)
        val _tmp: Int = if (entity.mine) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpEditedAt: Long? = entity.editedAt
        if (_tmpEditedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpEditedAt)
        }
        val _tmp_1: Int = if (entity.drafted) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfThreadMessageRow_1 = object : EntityInsertAdapter<ThreadMessageRow>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `thread_message` (`id`,`threadId`,`seq`,`authorUserId`,`authorName`,`text`,`createdAt`,`refId`,`reactions`,`mine`,`editedAt`,`drafted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ThreadMessageRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.threadId)
        statement.bindLong(3, entity.seq)
        val _tmpAuthorUserId: String? = entity.authorUserId
        if (_tmpAuthorUserId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAuthorUserId)
        }
        statement.bindText(5, entity.authorName)
        statement.bindText(6, entity.text)
        statement.bindLong(7, entity.createdAt)
        val _tmpRefId: String? = entity.refId
        if (_tmpRefId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRefId)
        }
        statement.bindText(9, entity.reactions)
        val _tmp: Int = if (entity.mine) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpEditedAt: Long? = entity.editedAt
        if (_tmpEditedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpEditedAt)
        }
        val _tmp_1: Int = if (entity.drafted) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
      }
    }
    // The update is matched on id. If no row matches, nothing changes and no error is raised. OR
    // ABORT undoes only this statement when a constraint conflicts.
    this.__updateAdapterOfThreadMessageRow = object : EntityDeleteOrUpdateAdapter<ThreadMessageRow>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `thread_message` SET `id` = ?,`threadId` = ?,`seq` = ?,`authorUserId` = ?,`authorName` = ?,`text` = ?,`createdAt` = ?,`refId` = ?,`reactions` = ?,`mine` = ?,`editedAt` = ?,`drafted` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ThreadMessageRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.threadId)
        statement.bindLong(3, entity.seq)
        val _tmpAuthorUserId: String? = entity.authorUserId
        if (_tmpAuthorUserId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAuthorUserId)
        }
        statement.bindText(5, entity.authorName)
        statement.bindText(6, entity.text)
        statement.bindLong(7, entity.createdAt)
        val _tmpRefId: String? = entity.refId
        if (_tmpRefId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRefId)
        }
        statement.bindText(9, entity.reactions)
        val _tmp: Int = if (entity.mine) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpEditedAt: Long? = entity.editedAt
        if (_tmpEditedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpEditedAt)
        }
        val _tmp_1: Int = if (entity.drafted) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        // Parameter 13 is the WHERE id. It gets the same id as SET parameter 1, so the row keeps
        // its key.
        statement.bindText(13, entity.id)
      }
    }
  }

  public override suspend fun putThread(t: ThreadRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfThreadRow.insert(_connection, t)
  }

  public override suspend fun insert(m: ThreadMessageRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfThreadMessageRow.insert(_connection, m)
  }

  /**
   * handle runs the update for this single row.
   */
  public override suspend fun update(m: ThreadMessageRow): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfThreadMessageRow.handle(_connection, m)
  }

  /**
   * Removes only this user's thread_access row for the thread; the thread and its messages stay.
   * Returns the rows removed, 0 when the user had no access.
   */
  public override suspend fun delete(id: String, userId: String): Int {
    val _sql: String = "DELETE FROM thread_access WHERE userId = ? AND threadId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // userId is bound first because the query names userId before threadId.
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        // Reads the change count of the last statement on this connection. It must run right after
        // step on the same connection.
        getTotalChangedRows(_connection)
      } finally {
        // The statement is closed even when step or binding throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun thread(id: String, userId: String): ThreadRow? {
    // Returns null both when the thread does not exist and when the user has no thread_access row
    // for it.
    val _sql: String = "SELECT t.* FROM thread t WHERE t.id = ? AND t.id IN (SELECT a.threadId FROM thread_access a WHERE a.userId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        // Columns are looked up by name because t.* gives no fixed order. A missing column throws
        // instead of being read from the wrong position.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTopic: Int = getColumnIndexOrThrow(_stmt, "topic")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "lastSeq")
        val _columnIndexOfLastAuthor: Int = getColumnIndexOrThrow(_stmt, "lastAuthor")
        val _columnIndexOfLastExcerpt: Int = getColumnIndexOrThrow(_stmt, "lastExcerpt")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfViewedAt: Int = getColumnIndexOrThrow(_stmt, "viewedAt")
        val _columnIndexOfTrashed: Int = getColumnIndexOrThrow(_stmt, "trashed")
        val _result: ThreadRow?
        if (_stmt.step()) {
          val _tmpId: String = _stmt.getText(_columnIndexOfId)
          val _tmpTopic: String = _stmt.getText(_columnIndexOfTopic)
          val _tmpResolved: Boolean = _stmt.getLong(_columnIndexOfResolved).toInt() != 0
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Nullable columns are checked with isNull first. getLong on NULL would give 0, and a 0
          // could not be told apart from a real 0.
          val _tmpLastSeq: Long? = if (_stmt.isNull(_columnIndexOfLastSeq)) null else _stmt.getLong(_columnIndexOfLastSeq)
          val _tmpLastAuthor: String? = if (_stmt.isNull(_columnIndexOfLastAuthor)) null else _stmt.getText(_columnIndexOfLastAuthor)
          val _tmpLastExcerpt: String? = if (_stmt.isNull(_columnIndexOfLastExcerpt)) null else _stmt.getText(_columnIndexOfLastExcerpt)
          // lastAt and viewedAt are read without a NULL check, so a NULL here comes back as 0.
          val _tmpLastAt: Long = _stmt.getLong(_columnIndexOfLastAt)
          val _tmpViewedAt: Long = _stmt.getLong(_columnIndexOfViewedAt)
          val _tmpTrashed: Boolean = _stmt.getLong(_columnIndexOfTrashed).toInt() != 0
          _result = ThreadRow(_tmpId, _tmpTopic, _tmpResolved, _tmpUpdatedAt, _tmpLastSeq, _tmpLastAuthor, _tmpLastExcerpt, _tmpLastAt, _tmpViewedAt, _tmpTrashed)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun message(id: String, userId: String): ThreadMessageRow? {
    // The inner JOIN on thread means a message whose thread row is missing is never returned.
    val _sql: String = "SELECT m.* FROM thread_message m JOIN thread t ON t.id = m.threadId WHERE m.id = ? AND (t.id IN (SELECT a.threadId FROM thread_access a WHERE a.userId = ?) OR m.threadId IN (SELECT pm.threadId FROM pending_thread_message pm WHERE pm.messageId = ?))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The message id is bound twice, at 1 and 3, because the query names it in two places.
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfAuthorUserId: Int = getColumnIndexOrThrow(_stmt, "authorUserId")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRefId: Int = getColumnIndexOrThrow(_stmt, "refId")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfDrafted: Int = getColumnIndexOrThrow(_stmt, "drafted")
        val _result: ThreadMessageRow?
        if (_stmt.step()) {
          val _tmpId: String = _stmt.getText(_columnIndexOfId)
          val _tmpThreadId: String = _stmt.getText(_columnIndexOfThreadId)
          val _tmpSeq: Long = _stmt.getLong(_columnIndexOfSeq)
          val _tmpAuthorUserId: String? = if (_stmt.isNull(_columnIndexOfAuthorUserId)) null else _stmt.getText(_columnIndexOfAuthorUserId)
          val _tmpAuthorName: String = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpText: String = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRefId: String? = if (_stmt.isNull(_columnIndexOfRefId)) null else _stmt.getText(_columnIndexOfRefId)
          // reactions is read as non-null text, the comma-joined form that Reactions.encode
          // writes.
          val _tmpReactions: String = _stmt.getText(_columnIndexOfReactions)
          val _tmpMine: Boolean = _stmt.getLong(_columnIndexOfMine).toInt() != 0
          val _tmpEditedAt: Long? = if (_stmt.isNull(_columnIndexOfEditedAt)) null else _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpDrafted: Boolean = _stmt.getLong(_columnIndexOfDrafted).toInt() != 0
          _result = ThreadMessageRow(_tmpId, _tmpThreadId, _tmpSeq, _tmpAuthorUserId, _tmpAuthorName, _tmpText, _tmpCreatedAt, _tmpRefId, _tmpReactions, _tmpMine, _tmpEditedAt, _tmpDrafted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
