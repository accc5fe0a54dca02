package com.ralbedor.guard.n1.outbox

import androidx.sqlite.SQLiteConnection

/**
 * Marks a post-order ack outbox row as confirmed and records the session it was confirmed in
 * (or clears it when [sessionId] is null). Only rows with a non-blank account are touched.
 */
internal class ConfirmPostOrderAckLambda(
  private val confirmedAt: String,
  private val sessionId: String?,
  private val clientEventId: String,
  private val accountId: String,
) : (SQLiteConnection) -> Unit {
  override fun invoke(_connection: SQLiteConnection) {
    val _sql: String =
        "UPDATE post_order_ack_outbox SET confirmedAt = ?, sessionId = ? WHERE clientEventId = ? AND accountId = ? AND accountId != ''"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, confirmedAt)
      _argIndex = 2
      // A null sessionId is bound as NULL, so any session stored earlier is cleared rather than
      // kept.
      if (sessionId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, sessionId)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, clientEventId)
      _argIndex = 4
      _stmt.bindText(_argIndex, accountId)
      // Update only: if no row has this clientEventId and account, nothing is inserted and no
      // error is raised.
      _stmt.step()
    }
  }
}
