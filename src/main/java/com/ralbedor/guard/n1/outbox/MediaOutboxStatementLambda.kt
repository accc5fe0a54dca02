/*
 * Wraps a set of parameterized UPDATE statements, one per classId, in a function object of type
 * (Any?) -> Any?. One class can then serve as the block handed a database connection. The input
 * must be a SQLiteConnection, and anything else fails the cast. Each case prepares its SQL, binds
 * the three text values to positions 1 to 3 in declared order, steps once and closes the statement
 * in finally. Case 0 uses the same SQL as setLinkPath in the DAO. The others touch the checkpoint,
 * incident, logbook, parcel, porter, post-order acknowledgement, SOS alert and SOS detail
 * outboxes.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

// Runs one of several UPDATE statements chosen by classId, binding the three values in order.
// Case 0 returns Unit; all other cases return the number of changed rows.
class MediaOutboxStatementLambda(
  val classId: Int,
  val firstValue: String,
  val secondValue: String,
  val thirdValue: String,
) : (Any?) -> Any? {
  /**
   * classId is fixed at construction, so one instance always runs the same statement. Values 0 to
   * 10 select a case, and any other value, negatives included, runs the else branch.
   */
  public override fun invoke(input: Any?): Any? {
    // Every case except 0 has an accountId != '' guard, so an empty accountId changes no rows and
    // yields 0.
    return when (classId) {
        0 -> {
            // firstValue is linkPath, secondValue is accountId and thirdValue is
            // incidentClientEventId.
            val _connection = input as SQLiteConnection
            val _sql: String = "UPDATE media_outbox SET linkPath = ? " +
                    "WHERE accountId = ? AND incidentClientEventId = ? AND state NOT IN ('linked', 'attention')"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
            } finally {
              _stmt.close()
            }
            // The explicit return leaves invoke with Unit after the finally has closed the
            // statement.
            return Unit
        }
        1 -> {
            val _connection = input as SQLiteConnection
            // Binds firstValue as lastError, secondValue as localPatrolId and thirdValue as
            // accountId. For example, ('timeout', 'p7', 'acc1') moves every p7 row of acc1 that
            // has no runId to ATTENTION and raises attempts, say from 2 to 3. Rows that already
            // have a runId are left alone.
            val _sql: String = "UPDATE checkpoint_outbox SET syncState = 'ATTENTION', lastError = ?, attempts = attempts + 1 " +
                    "WHERE localPatrolId = ? AND runId IS NULL AND accountId = ? AND accountId != ''"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              // The count is the value of the try expression, so it becomes the result of the when
              // after the finally closes the statement; the later cases work the same way.
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
        2 -> {
            val _connection = input as SQLiteConnection
            // runId is written only where it is still NULL, so a second call with another run id
            // changes 0 rows and the first id stays.
            val _sql: String = "UPDATE checkpoint_outbox SET runId = ? " +
                    "WHERE localPatrolId = ? AND runId IS NULL AND accountId = ? AND accountId != ''"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
        3 -> {
            val _connection = input as SQLiteConnection
            // Here accountId is secondValue and thirdValue is the shift id. Rows held for that
            // shift get dutySessionId = firstValue and lose their hold, so repeating the call
            // matches nothing because heldForShiftId is then NULL.
            val _sql: String = "UPDATE incident_outbox SET dutySessionId = ?, heldForShiftId = NULL " +
                    "WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
        4 -> {
            val _connection = input as SQLiteConnection
            // Follows the same release-a-held-shift pattern as case 3, on logbook_event_outbox,
            // with the same bind order.
            val _sql: String = "UPDATE logbook_event_outbox SET dutySessionId = ?, heldForShiftId = NULL " +
                    "WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
        5 -> {
            val _connection = input as SQLiteConnection
            // Binds serverParcelId, parcelLocalId and accountId. The IS NULL guard makes the first
            // server id stick: once it is set, a repeat call returns 0.
            val _sql: String = "UPDATE parcel_event_outbox SET serverParcelId = ? " +
                    "WHERE parcelLocalId = ? AND accountId = ? AND accountId != '' AND serverParcelId IS NULL"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
        6 -> {
            val _connection = input as SQLiteConnection
            // Follows the same first-write pattern for serverVisitId, keyed by visitLocalId.
            val _sql: String = "UPDATE porter_event_outbox SET serverVisitId = ? " +
                    "WHERE visitLocalId = ? AND accountId = ? AND accountId != '' AND serverVisitId IS NULL"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
        7 -> {
            val _connection = input as SQLiteConnection
            // Releases held acknowledgements onto sessionId, not dutySessionId; otherwise the bind
            // order matches case 3.
            val _sql: String = "UPDATE post_order_ack_outbox SET sessionId = ?, heldForShiftId = NULL " +
                    "WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
        8 -> {
            val _connection = input as SQLiteConnection
            // Sets receiptConfirmed to the literal 1 and serverStatus to firstValue for the
            // dispatch in secondValue. Unlike cases 5, 6 and 10 it overwrites on every call, so
            // repeat calls still count the matched rows.
            val _sql: String = "UPDATE resident_sos_alerts SET receiptConfirmed = 1, serverStatus = ? " +
                    "WHERE dispatchId = ? AND accountId = ? AND accountId != ''"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
        9 -> {
            val _connection = input as SQLiteConnection
            // Adds one to attempts on each call, so 0 goes to 1 and then to 2, and lastError takes
            // firstValue.
            val _sql: String = "UPDATE resident_sos_alerts SET attempts = attempts + 1, lastError = ? " +
                    "WHERE dispatchId = ? AND accountId = ? AND accountId != ''"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
        10 -> {
            val _connection = input as SQLiteConnection
            // Fills sosServerId for the row with this sosClientEventId only while it is NULL, the
            // same first-write rule as cases 5 and 6.
            val _sql: String = "UPDATE sos_details_outbox SET sosServerId = ? " +
                    "WHERE sosClientEventId = ? AND accountId = ? AND accountId != '' AND sosServerId IS NULL"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
        else -> {
            val _connection = input as SQLiteConnection
            // Handles every other classId. Rows are matched by id, bound as text, plus accountId;
            // attempts rises by one per call and lastError takes firstValue.
            val _sql: String = "UPDATE sos_details_outbox SET attempts = attempts + 1, lastError = ? " +
                    "WHERE id = ? AND accountId = ? AND accountId != ''"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, firstValue)
              _argIndex = 2
              _stmt.bindText(_argIndex, secondValue)
              _argIndex = 3
              _stmt.bindText(_argIndex, thirdValue)
              _stmt.step()
              getTotalChangedRows(_connection)
            } finally {
              _stmt.close()
            }
        }
    }
  }
}
