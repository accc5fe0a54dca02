/*
 * Implements PositionOutboxDao over position_outbox, whose points are keyed by (sessionId, seq).
 * Points are stored one at a time and read per session in ascending seq. They are removed by a seq
 * ceiling, an explicit seq list, a whole session, or a global trim of the oldest
 * recordedAtEpochMs. Every delete returns the number of rows SQLite reports its statement changed.
 * Both session-count queries share __readSessionCounts, one as a single read and one as a Flow
 * that reruns when position_outbox changes.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room's implementation of [PositionOutboxDao]. Reads run read-only with no transaction, writes run
 * writable inside a transaction.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PositionOutboxDao_Impl(
  __db: RoomDatabase,
) : PositionOutboxDao {
  public val __db: RoomDatabase = __db

  // REPLACE on the (sessionId, seq) key: storing a seq that already exists overwrites that point.
  private val __insertAdapterOfPositionOutboxEntity: EntityInsertAdapter<PositionOutboxEntity> = object : EntityInsertAdapter<PositionOutboxEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `position_outbox` (`sessionId`,`seq`,`lat`,`lng`,`accuracyM`,`speedMps`,`provider`,`recordedAtEpochMs`,`mocked`) VALUES (?,?,?,?,?,?,?,?,?)"

    // Bind indices 1 to 9 follow the INSERT's column list. The three nullable fields bind SQL NULL
    // when absent, and mocked is stored as 1 or 0.
    protected override fun bind(statement: SQLiteStatement, entity: PositionOutboxEntity) {
      statement.bindText(1, entity.sessionId)
      statement.bindLong(2, entity.seq)
      statement.bindDouble(3, entity.lat)
      statement.bindDouble(4, entity.lng)
      val _tmpAccuracyM: Double? = entity.accuracyM
      if (_tmpAccuracyM == null) statement.bindNull(5) else statement.bindDouble(5, _tmpAccuracyM)
      val _tmpSpeedMps: Double? = entity.speedMps
      if (_tmpSpeedMps == null) statement.bindNull(6) else statement.bindDouble(6, _tmpSpeedMps)
      val _tmpProvider: String? = entity.provider
      if (_tmpProvider == null) statement.bindNull(7) else statement.bindText(7, _tmpProvider)
      statement.bindLong(8, entity.recordedAtEpochMs)
      statement.bindLong(9, if (entity.mocked) 1L else 0L)
    }
  }

  public override suspend fun store(entity: PositionOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPositionOutboxEntity.insert(_connection, entity)
  }

  /**
   * Returns at most limit points of one session, lowest seq first; SQLite treats a negative limit
   * as no cap.
   */
  public override suspend fun oldestForSession(sessionId: String, limit: Int): List<PositionOutboxEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM position_outbox WHERE sessionId = ? ORDER BY seq ASC LIMIT ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, sessionId)
      _stmt.bindLong(2, limit.toLong())
      __readPositionOutboxEntity(_stmt)
    }
  }

  /**
   * Inclusive ceiling: with seqs 5 to 9 stored and appliedSeq 7, rows 5, 6 and 7 are deleted while
   * 8 and 9 stay.
   */
  public override suspend fun deleteApplied(sessionId: String, appliedSeq: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM position_outbox WHERE sessionId = ? AND seq <= ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, sessionId)
      _stmt.bindLong(2, appliedSeq)
      _stmt.step()
      // getTotalChangedRows reports the rows changed by the step just run, and that count becomes
      // the return value.
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun delete(sessionId: String, seqs: List<Long>): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = buildString {
      append("DELETE FROM position_outbox WHERE sessionId = ? AND seq IN (")
      appendPlaceholders(this, seqs.size)
      append(")")
    }
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, sessionId)
      var _argIndex: Int = 2
      for (_item: Long in seqs) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun deleteBySession(sessionId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM position_outbox WHERE sessionId = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, sessionId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * COALESCE turns the NULL MAX of a session with no rows into 0. A session holding seqs 1 to 12
   * gives 12, and an unknown session gives 0.
   */
  public override suspend fun maxSeq(sessionId: String): Long = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COALESCE(MAX(seq), 0) FROM position_outbox WHERE sessionId = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, sessionId)
      if (_stmt.step()) _stmt.getLong(0) else 0L
    }
  }

  /**
   * sessionId and seq break ties between equal timestamps, so the same rows go each time.
   */

  public override suspend fun trimOldest(excess: Int): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM position_outbox WHERE rowid IN (SELECT rowid FROM position_outbox ORDER BY recordedAtEpochMs ASC, sessionId ASC, seq ASC LIMIT ?)"
    // excess is the LIMIT of the subquery: 0 deletes nothing, and a negative value removes every
    // row because SQLite reads a negative LIMIT as unbounded. Selecting by rowid lets the subquery
    // pick rows in timestamp order across all sessions.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, excess.toLong())
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun count(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM position_outbox"
    _connection.prepare(_sql).use { _stmt ->

      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    }
  }

  /**
   * DISTINCT lists each session once, in no guaranteed order.
   */
  public override suspend fun sessionsWithPending(): List<String> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT DISTINCT sessionId FROM position_outbox"
    _connection.prepare(_sql).use { _stmt ->

      buildList { while (_stmt.step()) add(_stmt.getText(0)) }
    }
  }

  /**
   * Sessions come largest backlog first, and equal counts have no set order. For example, session
   * A with 40 points and session B with 12 give [A:40, B:12].
   */
  public override suspend fun countPendingBySession(): List<PositionOutboxDao.SessionCount> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT sessionId, COUNT(*) AS points FROM position_outbox GROUP BY sessionId ORDER BY points DESC"
    _connection.prepare(_sql).use { _stmt ->

      __readSessionCounts(_stmt)
    }
  }

  /**
   * The query runs again and emits a fresh list whenever Room sees a write to position_outbox; the
   * false argument runs it outside a transaction.
   */
  public override fun observePendingBySession(): Flow<List<PositionOutboxDao.SessionCount>> = createFlow(__db, false, arrayOf("position_outbox")) { _connection ->
    _connection.prepare("SELECT sessionId, COUNT(*) AS points FROM position_outbox GROUP BY sessionId ORDER BY points DESC").use { _stmt ->
      __readSessionCounts(_stmt)
    }
  }

  /**
   * Reads columns by position, so it relies on the SELECT listing sessionId first and the count
   * second.
   */
  private fun __readSessionCounts(_stmt: SQLiteStatement): List<PositionOutboxDao.SessionCount> =
    buildList { while (_stmt.step()) add(PositionOutboxDao.SessionCount(_stmt.getText(0), _stmt.getLong(1).toInt())) }


  /** Reads every row of [_stmt] as a [PositionOutboxEntity]; columns are found by name. */
  private fun __readPositionOutboxEntity(_stmt: SQLiteStatement): MutableList<PositionOutboxEntity> {
    // Columns are resolved once, before the loop; getColumnIndexOrThrow throws if SELECT * lacks
    // any of them.
    val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
    val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
    val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
    val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
    val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
    val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
    val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
    val _columnIndexOfRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMs")
    val _columnIndexOfMocked: Int = getColumnIndexOrThrow(_stmt, "mocked")
    val _result: MutableList<PositionOutboxEntity> = mutableListOf()
    // Each step advances one row; mocked reads back as true for any nonzero stored value.
    while (_stmt.step()) {
      _result.add(
        PositionOutboxEntity(
          sessionId = _stmt.getText(_columnIndexOfSessionId),
          seq = _stmt.getLong(_columnIndexOfSeq),
          lat = _stmt.getDouble(_columnIndexOfLat),
          lng = _stmt.getDouble(_columnIndexOfLng),
          accuracyM = if (_stmt.isNull(_columnIndexOfAccuracyM)) null else _stmt.getDouble(_columnIndexOfAccuracyM),
          speedMps = if (_stmt.isNull(_columnIndexOfSpeedMps)) null else _stmt.getDouble(_columnIndexOfSpeedMps),
          provider = if (_stmt.isNull(_columnIndexOfProvider)) null else _stmt.getText(_columnIndexOfProvider),
          recordedAtEpochMs = _stmt.getLong(_columnIndexOfRecordedAtEpochMs),
          mocked = _stmt.getLong(_columnIndexOfMocked).toInt() != 0,
        ),
      )
    }
    return _result
  }
}
