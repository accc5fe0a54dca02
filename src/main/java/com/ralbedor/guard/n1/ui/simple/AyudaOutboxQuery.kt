/*
 * Reads up to limit queued position rows for one session from the position_outbox table, oldest
 * seq first. It runs over a raw SQLite connection and turns each row into a PositionOutboxEntity,
 * so it can be passed wherever a function from connection to rows is expected.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import com.ralbedor.guard.n1.outbox.PositionOutboxEntity

internal class AyudaOutboxQuery(
  private val sessionId: String,
  private val limit: Int,
) : (SQLiteConnection) -> List<PositionOutboxEntity> {
  /**
   * use closes the prepared statement even if binding or mapping a row throws.
   */
  override fun invoke(connection: SQLiteConnection): List<PositionOutboxEntity> =
    connection.prepare("SELECT * FROM position_outbox WHERE sessionId = ? ORDER BY seq ASC LIMIT ?").use { stmt ->
      stmt.bindText(1, sessionId)
      stmt.bindLong(2, limit.toLong())
      // Column indexes are looked up by name once, before stepping, and a missing column throws
      // rather than reading the wrong slot.
      val sessionIdCol = getColumnIndexOrThrow(stmt, "sessionId")
      val seqCol = getColumnIndexOrThrow(stmt, "seq")
      val latCol = getColumnIndexOrThrow(stmt, "lat")
      val lngCol = getColumnIndexOrThrow(stmt, "lng")
      val accuracyCol = getColumnIndexOrThrow(stmt, "accuracyM")
      val speedCol = getColumnIndexOrThrow(stmt, "speedMps")
      val providerCol = getColumnIndexOrThrow(stmt, "provider")
      val recordedAtCol = getColumnIndexOrThrow(stmt, "recordedAtEpochMs")
      val mockedCol = getColumnIndexOrThrow(stmt, "mocked")
      buildList {
        while (stmt.step()) {
          // Nullable columns are checked with isNull so SQL NULL stays null instead of reading as
          // 0, and mocked is stored as an integer where any nonzero value is true.
          add(
            PositionOutboxEntity(
              stmt.getText(sessionIdCol),
              stmt.getLong(seqCol),
              stmt.getDouble(latCol),
              stmt.getDouble(lngCol),
              if (stmt.isNull(accuracyCol)) null else stmt.getDouble(accuracyCol),
              if (stmt.isNull(speedCol)) null else stmt.getDouble(speedCol),
              if (stmt.isNull(providerCol)) null else stmt.getText(providerCol),
              stmt.getLong(recordedAtCol),
              stmt.getLong(mockedCol).toInt() != 0,
            )
          )
        }
      }
    }
}
