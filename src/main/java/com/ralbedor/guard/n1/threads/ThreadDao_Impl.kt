/*
 * Reads and writes two Room tables, threads and thread_messages, with every query scoped by
 * accountId. Writes run through performSuspending as writable transactions, and one-off reads run
 * as read-only calls without a transaction. observeQueuedCount is a Flow that Room queries again
 * whenever thread_messages changes. Every SELECT * result passes through one of two row readers,
 * which map columns by name into ThreadRow or ThreadMessageRow. Message sending relies on the
 * state column: inState lists the rows in one state, claim moves a QUEUED row to SENDING in a
 * single guarded UPDATE, and observeQueuedCount counts the rows still QUEUED or SENDING.
 */
package com.ralbedor.guard.n1.threads

import kotlinx.coroutines.flow.Flow
import androidx.room.coroutines.createFlow
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Every method borrows its connection from performSuspending or createFlow on the given database.
 * The class holds no state besides that database and the four adapter fields.
 */
class ThreadDao_Impl(
  __db: RoomDatabase,
) : ThreadDao {
  val __db: RoomDatabase = __db

  /**
   * Writes one ThreadRow and is used only by putThread.
   */
  private val __insertAdapterOfThreadRow = EntityInsertionBinder(0)

  /**
   * Writes one ThreadMessageRow and is used only by insert.
   */
  private val __insertAdapterOfThreadMessageRow = EntityInsertionBinder(17)

  /**
   * Same columns as the adapter above, but with INSERT OR ABORT. On a key conflict the insert
   * fails instead of replacing the stored row.
   */
  private val __insertAdapterOfThreadMessageRow_1 = EntityInsertionBinder(16)

  // The update is matched on localId. If no row matches, nothing changes and no error is raised.
  private val __updateAdapterOfThreadMessageRow = LogbookNoteUpdateAdapter(0)

  /**
   * The flags ask for a writable connection (read-only false) inside a transaction (true), so the
   * insert commits as one unit or not at all.
   */
  public override suspend fun putThread(t: ThreadRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfThreadRow.insert(_connection, t)
  }

  /**
   * Runs in the same kind of writable transaction as putThread; what happens on a key conflict is
   * decided by the adapter.
   */
  public override suspend fun insert(m: ThreadMessageRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfThreadMessageRow.insert(_connection, m)
  }

  /**
   * Returns Unit, so callers cannot tell whether any row was changed.
   */
  public override suspend fun update(m: ThreadMessageRow): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfThreadMessageRow.handle(_connection, m)
  }


  /**
   * The thread stored for (accountId, threadKey), or null.
   */
  public override suspend fun thread(accountId: String, threadKey: String): ThreadRow? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM threads WHERE accountId = ? AND threadKey = ?"
    // The read-only connection takes no transaction, and use closes the prepared statement even if
    // binding or reading throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, threadKey)
      // All matching rows are read and only the first is kept; no match gives an empty list, so
      // the result is null.
      __readThreadRow(_stmt).firstOrNull()
    }
  }

  /**
   * The key of the account's thread with server id [threadId], or null.
   */
  public override suspend fun threadKeyOf(accountId: String, threadId: String): String? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT threadKey FROM threads WHERE accountId = ? AND threadId = ?"
    // Only threadKey is selected, so it is read by position 0 instead of through __readThreadRow.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, threadId)
      // A single step is enough: false means no row matched, which gives null.
      if (_stmt.step()) _stmt.getText(0) else null
    }
  }

  /**
   * Drops the account's "unit:" threads of any site other than [siteId].
   */
  public override suspend fun deleteUnitThreadsNotAt(accountId: String, siteId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM threads WHERE accountId = ? AND threadKey LIKE 'unit:%' AND (siteId IS NULL OR siteId != ?)"
    // The siteId IS NULL test is needed because for a NULL siteId, siteId != ? evaluates to NULL
    // rather than true, so those rows would otherwise survive. With siteId "A", unit: threads
    // whose site is null or "B" are deleted and those at "A" stay. Threads without the unit:
    // prefix are never touched.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, siteId)
      // step executes the DELETE once; the lambda then yields Unit because the deleted-row count
      // is not reported.
      _stmt.step()
      Unit
    }
  }

  /**
   * The account's messages in one state, oldest capture first.
   */
  public override fun observeQueuedCount(accountId: String): Flow<Int> = createFlow(__db, false, arrayOf("thread_messages")) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM thread_messages WHERE accountId = ? AND accountId != '' AND state IN ('QUEUED', 'SENDING')"
    // Counts the account's rows in QUEUED or SENDING. createFlow watches thread_messages, so after
    // writes to that table the count is queried again and the new value is emitted. The accountId
    // != '' clause makes an empty accountId always count 0.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // COUNT(*) always yields one row, so the 0 branch only covers a step that returns none; the
      // Long is narrowed to Int.
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    }
  }

  /**
   * Returns only the rows whose state equals the argument, oldest capturedAtEpochMs first. An
   * empty accountId matches nothing because of the accountId != '' clause.
   */
  public override suspend fun inState(accountId: String, state: String): List<ThreadMessageRow> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM thread_messages WHERE accountId = ? AND accountId != '' AND state = ? ORDER BY capturedAtEpochMs"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, state)
      // Rows with equal capturedAtEpochMs come back in no fixed order.
      __readThreadMessageRow(_stmt)
    }
  }

  /**
   * Moves a QUEUED message to SENDING; 0 means another sender holds it.
   */
  public override suspend fun claim(localId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE thread_messages SET state = 'SENDING' WHERE localId = ? AND accountId = ? AND state = 'QUEUED'"
    // The state = 'QUEUED' condition puts the check and the change in one statement inside a write
    // transaction. When two senders claim the same row, only the first changes it. A row that is
    // missing, belongs to another account or is already SENDING yields 0.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, localId)
      _stmt.bindText(2, accountId)
      _stmt.step()
      // Reads the number of rows changed by the statement just stepped on this connection, so it
      // must come after step and before any other write.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Removes one message of the account; returns the rows removed.
   */
  public override suspend fun delete(localId: String, accountId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM thread_messages WHERE localId = ? AND accountId = ?"
    // Requiring accountId as well as localId means a localId that belongs to another account
    // deletes nothing and returns 0.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, localId)
      _stmt.bindText(2, accountId)
      _stmt.step()
      // Same changed-row count as in claim: 0 when nothing matched.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * One message of the account, or null.
   */
  public override suspend fun message(accountId: String, localId: String): ThreadMessageRow? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM thread_messages WHERE localId = ? AND accountId = ?"
    // Placeholders are bound in SQL order, localId first and then accountId, which is the reverse
    // of the parameter list; swapping them would match nothing.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, localId)
      _stmt.bindText(2, accountId)
      __readThreadMessageRow(_stmt).firstOrNull()
    }
  }

  /**
   * The newest [limit] messages of the thread, back in reading order: sequenced rows by seq, then unsequenced rows by capture time.
   */
  public override suspend fun recent(accountId: String, threadKey: String, limit: Int): List<ThreadMessageRow> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM (SELECT * FROM thread_messages WHERE accountId = ? AND threadKey = ? ORDER BY seq IS NULL DESC, seq DESC, capturedAtEpochMs DESC LIMIT ?) ORDER BY seq IS NULL, seq, capturedAtEpochMs"
    // The inner query sorts unsequenced rows first (seq IS NULL DESC), then higher seq, then newer
    // capture, and LIMIT keeps that prefix. The outer query puts sequenced rows by ascending seq
    // ahead of unsequenced rows by capture time. Example: seq 1, 2 and 3 plus one unsequenced row
    // X with limit 3: the inner query picks X, 3, 2 and the result is 2, 3, X. Unsequenced rows
    // are therefore kept ahead of older sequenced ones.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      _stmt.bindText(2, threadKey)
      // With limit 0 the result is an empty list, and in SQLite a negative LIMIT means no limit.
      _stmt.bindLong(3, limit.toLong())
      __readThreadMessageRow(_stmt)
    }
  }

  /** Reads every row of [_stmt] as a [ThreadRow]; columns are found by name. */
  private fun __readThreadRow(_stmt: SQLiteStatement): MutableList<ThreadRow> {
    // getColumnIndexOrThrow fails when a named column is absent from the result, so a missing
    // column raises an error before any row is read.
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfThreadKey: Int = getColumnIndexOrThrow(_stmt, "threadKey")
    val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
    val _columnIndexOfSiteId: Int = getColumnIndexOrThrow(_stmt, "siteId")
    val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
    val _columnIndexOfLastSeq: Int = getColumnIndexOrThrow(_stmt, "lastSeq")
    val _columnIndexOfFetchedSeq: Int = getColumnIndexOrThrow(_stmt, "fetchedSeq")
    val _columnIndexOfGuardDeliveredSeq: Int = getColumnIndexOrThrow(_stmt, "guardDeliveredSeq")
    val _columnIndexOfGuardReadSeq: Int = getColumnIndexOrThrow(_stmt, "guardReadSeq")
    val _columnIndexOfGuardReadWantedSeq: Int = getColumnIndexOrThrow(_stmt, "guardReadWantedSeq")
    val _columnIndexOfPeerDeliveredSeq: Int = getColumnIndexOrThrow(_stmt, "peerDeliveredSeq")
    val _columnIndexOfPeerReadSeq: Int = getColumnIndexOrThrow(_stmt, "peerReadSeq")
    val _columnIndexOfPeerReadByName: Int = getColumnIndexOrThrow(_stmt, "peerReadByName")
    val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
    val _columnIndexOfSyncedRev: Int = getColumnIndexOrThrow(_stmt, "syncedRev")
    val _result: MutableList<ThreadRow> = mutableListOf()
    // Each step advances one row until the result is exhausted; an empty result returns an empty
    // list.
    while (_stmt.step()) {
      // Nullable columns are checked with isNull before reading, so SQL NULL becomes Kotlin null;
      // the non-null columns are read directly.
      _result.add(
        ThreadRow(
          accountId = _stmt.getText(_columnIndexOfAccountId),
          threadKey = _stmt.getText(_columnIndexOfThreadKey),
          threadId = if (_stmt.isNull(_columnIndexOfThreadId)) null else _stmt.getText(_columnIndexOfThreadId),
          siteId = if (_stmt.isNull(_columnIndexOfSiteId)) null else _stmt.getText(_columnIndexOfSiteId),
          label = _stmt.getText(_columnIndexOfLabel),
          lastSeq = _stmt.getLong(_columnIndexOfLastSeq),
          fetchedSeq = _stmt.getLong(_columnIndexOfFetchedSeq),
          guardDeliveredSeq = _stmt.getLong(_columnIndexOfGuardDeliveredSeq),
          guardReadSeq = _stmt.getLong(_columnIndexOfGuardReadSeq),
          guardReadWantedSeq = _stmt.getLong(_columnIndexOfGuardReadWantedSeq),
          peerDeliveredSeq = _stmt.getLong(_columnIndexOfPeerDeliveredSeq),
          peerReadSeq = _stmt.getLong(_columnIndexOfPeerReadSeq),
          peerReadByName = if (_stmt.isNull(_columnIndexOfPeerReadByName)) null else _stmt.getText(_columnIndexOfPeerReadByName),
          lastMessageAt = if (_stmt.isNull(_columnIndexOfLastMessageAt)) null else _stmt.getText(_columnIndexOfLastMessageAt),
          syncedRev = _stmt.getLong(_columnIndexOfSyncedRev),
        ),
      )
    }
    return _result
  }

  /** Reads every row of [_stmt] as a [ThreadMessageRow]; columns are found by name. */
  private fun __readThreadMessageRow(_stmt: SQLiteStatement): MutableList<ThreadMessageRow> {
    // Column positions are looked up once per query, before the loop, so each row reads by index
    // only.
    val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfThreadKey: Int = getColumnIndexOrThrow(_stmt, "threadKey")
    val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
    val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
    val _columnIndexOfFromSide: Int = getColumnIndexOrThrow(_stmt, "fromSide")
    val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
    val _columnIndexOfQuick: Int = getColumnIndexOrThrow(_stmt, "quick")
    val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
    val _columnIndexOfMediaClientId: Int = getColumnIndexOrThrow(_stmt, "mediaClientId")
    val _columnIndexOfDutySessionId: Int = getColumnIndexOrThrow(_stmt, "dutySessionId")
    val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
    val _columnIndexOfCapturedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "capturedAtEpochMs")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfReplyToSeq: Int = getColumnIndexOrThrow(_stmt, "replyToSeq")
    val _columnIndexOfReplyFrom: Int = getColumnIndexOrThrow(_stmt, "replyFrom")
    val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
    val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
    val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
    val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
    val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
    val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
    val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
    val _columnIndexOfForwarded: Int = getColumnIndexOrThrow(_stmt, "forwarded")
    val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
    val _columnIndexOfWaveform: Int = getColumnIndexOrThrow(_stmt, "waveform")
    val _result: MutableList<ThreadMessageRow> = mutableListOf()
    while (_stmt.step()) {
      // deleted and forwarded are stored as integers, and any nonzero value reads as true.
      // attempts is narrowed from Long to Int, and reactions stays the raw stored string.
      _result.add(
        ThreadMessageRow(
          localId = _stmt.getText(_columnIndexOfLocalId),
          accountId = _stmt.getText(_columnIndexOfAccountId),
          threadKey = _stmt.getText(_columnIndexOfThreadKey),
          serverId = if (_stmt.isNull(_columnIndexOfServerId)) null else _stmt.getText(_columnIndexOfServerId),
          seq = if (_stmt.isNull(_columnIndexOfSeq)) null else _stmt.getLong(_columnIndexOfSeq),
          fromSide = _stmt.getText(_columnIndexOfFromSide),
          authorName = if (_stmt.isNull(_columnIndexOfAuthorName)) null else _stmt.getText(_columnIndexOfAuthorName),
          kind = _stmt.getText(_columnIndexOfKind),
          body = _stmt.getText(_columnIndexOfBody),
          quick = if (_stmt.isNull(_columnIndexOfQuick)) null else _stmt.getText(_columnIndexOfQuick),
          mediaId = if (_stmt.isNull(_columnIndexOfMediaId)) null else _stmt.getText(_columnIndexOfMediaId),
          mediaClientId = if (_stmt.isNull(_columnIndexOfMediaClientId)) null else _stmt.getText(_columnIndexOfMediaClientId),
          dutySessionId = if (_stmt.isNull(_columnIndexOfDutySessionId)) null else _stmt.getText(_columnIndexOfDutySessionId),
          capturedAt = _stmt.getText(_columnIndexOfCapturedAt),
          capturedAtEpochMs = _stmt.getLong(_columnIndexOfCapturedAtEpochMs),
          createdAt = if (_stmt.isNull(_columnIndexOfCreatedAt)) null else _stmt.getText(_columnIndexOfCreatedAt),
          state = _stmt.getText(_columnIndexOfState),
          attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
          lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
          replyToSeq = if (_stmt.isNull(_columnIndexOfReplyToSeq)) null else _stmt.getLong(_columnIndexOfReplyToSeq),
          replyFrom = if (_stmt.isNull(_columnIndexOfReplyFrom)) null else _stmt.getText(_columnIndexOfReplyFrom),
          replyPreview = if (_stmt.isNull(_columnIndexOfReplyPreview)) null else _stmt.getText(_columnIndexOfReplyPreview),
          deleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0,
          reactions = _stmt.getText(_columnIndexOfReactions),
          editedAt = if (_stmt.isNull(_columnIndexOfEditedAt)) null else _stmt.getText(_columnIndexOfEditedAt),
          lat = if (_stmt.isNull(_columnIndexOfLat)) null else _stmt.getDouble(_columnIndexOfLat),
          lng = if (_stmt.isNull(_columnIndexOfLng)) null else _stmt.getDouble(_columnIndexOfLng),
          accuracyM = if (_stmt.isNull(_columnIndexOfAccuracyM)) null else _stmt.getDouble(_columnIndexOfAccuracyM),
          forwarded = _stmt.getLong(_columnIndexOfForwarded).toInt() != 0,
          durationMs = if (_stmt.isNull(_columnIndexOfDurationMs)) null else _stmt.getLong(_columnIndexOfDurationMs),
          waveform = if (_stmt.isNull(_columnIndexOfWaveform)) null else _stmt.getText(_columnIndexOfWaveform),
        ),
      )
    }
    return _result
  }

  /**
   * The account's threads, by thread key.
   */
  public override suspend fun threads(accountId: String): List<ThreadRow> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM threads WHERE accountId = ? ORDER BY threadKey"
    // An account with no threads gives an empty list.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      __readThreadRow(_stmt)
    }
  }

  /**
   * Drops all of the account's "unit:" threads.
   */
  public override suspend fun deleteUnitThreads(accountId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM threads WHERE accountId = ? AND threadKey LIKE 'unit:%'"
    // Unlike deleteUnitThreadsNotAt, siteId is not checked here. SQLite's LIKE ignores ASCII case
    // by default, so keys starting with UNIT: also match.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, accountId)
      // step executes the DELETE once; the number of removed rows is not returned.
      _stmt.step()
      Unit
    }
  }
}
