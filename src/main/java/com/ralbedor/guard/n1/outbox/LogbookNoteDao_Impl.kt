package com.ralbedor.guard.n1.outbox

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Room DAO for logbook_notes; each write runs as a suspending, non-read-only call inside a
 * transaction.
 */
public class LogbookNoteDao_Impl : LogbookNoteDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLogbookNoteEntity: EntityInsertAdapter<LogbookNoteEntity>

  private val __updateAdapterOfLogbookNoteEntity: EntityDeleteOrUpdateAdapter<LogbookNoteEntity>

  public constructor(__db: RoomDatabase) {
    this.__db = __db
    this.__insertAdapterOfLogbookNoteEntity = object : EntityInsertAdapter<LogbookNoteEntity>() {
      public override fun createQuery(): String {
        // OR ABORT makes a key conflict throw and roll back the statement instead of replacing the
        // existing row.
        val _sql: String = "INSERT OR ABORT INTO `logbook_notes` (`local_id`,`account_id`,`site_id`,`thread_id`,`server_entry_id`,`entry_type`,`title`,`body`,`attachment_ids_json`,`captured_at`,`sync_state`,`pending_client_event_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
        return _sql
      }

      public override fun bind(statement: SQLiteStatement, entity: LogbookNoteEntity) {
        // Bind indices 1 to 12 follow the column list in createQuery; reordering either side
        // shifts values into the wrong columns.
        statement.bindLong(1, entity.localId)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.siteId)
        statement.bindText(4, entity.threadId)
        val _tmpServerEntryId: String? = entity.serverEntryId
        // serverEntryId and pendingClientEventId are the only nullable fields, so they alone need
        // bindNull.
        if (_tmpServerEntryId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpServerEntryId)
        }
        statement.bindText(6, entity.entryType)
        statement.bindText(7, entity.title)
        statement.bindText(8, entity.body)
        statement.bindText(9, entity.attachmentIdsJson)
        statement.bindText(10, entity.capturedAt)
        statement.bindText(11, entity.syncState)
        val _tmpPendingClientEventId: String? = entity.pendingClientEventId
        if (_tmpPendingClientEventId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPendingClientEventId)
        }
      }
    }
    this.__updateAdapterOfLogbookNoteEntity = object : EntityDeleteOrUpdateAdapter<LogbookNoteEntity>() {
      public override fun createQuery(): String {
        // Every column is rewritten, local_id included, for the row whose local_id matches the
        // entity.
        val _sql: String = "UPDATE OR ABORT `logbook_notes` SET `local_id` = ?,`account_id` = ?,`site_id` = ?,`thread_id` = ?,`server_entry_id` = ?,`entry_type` = ?,`title` = ?,`body` = ?,`attachment_ids_json` = ?,`captured_at` = ?,`sync_state` = ?,`pending_client_event_id` = ? WHERE `local_id` = ?"
        return _sql
      }

      public override fun bind(statement: SQLiteStatement, entity: LogbookNoteEntity) {
        statement.bindLong(1, entity.localId)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.siteId)
        statement.bindText(4, entity.threadId)
        val _tmpServerEntryId: String? = entity.serverEntryId
        if (_tmpServerEntryId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpServerEntryId)
        }
        statement.bindText(6, entity.entryType)
        statement.bindText(7, entity.title)
        statement.bindText(8, entity.body)
        statement.bindText(9, entity.attachmentIdsJson)
        statement.bindText(10, entity.capturedAt)
        statement.bindText(11, entity.syncState)
        val _tmpPendingClientEventId: String? = entity.pendingClientEventId
        if (_tmpPendingClientEventId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPendingClientEventId)
        }
        // The WHERE key reuses the localId bound at index 1, so an update never moves a row to a
        // new key.
        statement.bindLong(13, entity.localId)
      }
    }
  }

  /**
   * Returns the inserted row's rowid; a conflict throws instead of returning.
   */
  public override suspend fun insert(entity: LogbookNoteEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfLogbookNoteEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * The affected-row count is dropped, so a localId with no row updates nothing without any error.
   */
  public override suspend fun update(entity: LogbookNoteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfLogbookNoteEntity.handle(_connection, entity)
  }
}
