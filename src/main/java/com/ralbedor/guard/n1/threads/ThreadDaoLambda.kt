/*
 * Runs one of eight fixed database operations, picked by classId, against a SQLite connection
 * passed as the argument, or, for any other classId, fills a Compose semantics configuration. Each
 * database case prepares one statement, binds first and second as text, then either steps through
 * rows or executes once, and closes the statement in a finally block. Read cases look up every
 * column index by name before the first row and build ThreadRow or ThreadMessageRow objects,
 * turning SQL NULL into Kotlin null for nullable fields. Write cases return the connection's
 * changed-row count or Unit. The type that p1 must have depends only on classId, and the cast
 * fails when the two do not match.
 */
package com.ralbedor.guard.n1.threads

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

/**
 * Shared lambda body: [classId] selects which DAO query (or, for the default case,
 * which semantics block) runs with the two captured string arguments.
 */
@Suppress("unchecked_cast", "ktlint", "detekt", "warnings")
class `ThreadDaoLambda`(
    private val classId: Int,
    private val first: String,
    private val second: String,
) : Function1<Any, Any?> {
    /**
     * The result type depends on classId: 0 and 2 give ThreadRow or null, 1 and 6 give a
     * MutableList of ThreadMessageRow, 3 and 4 give the changed-row count from
     * getTotalChangedRows, 7 gives ThreadMessageRow or null, and 5 and every other id give Unit.
     * Callers receive Any? and have to cast to the type of their case. The meaning of first and
     * second also changes by case: in 0, 1, 2, 5 and 6, first is an accountId, while in 3, 4 and
     * 7, first is a localId and second is the accountId.
     */
    override fun invoke(p1: Any): Any? = when (classId) {
        // Fetches the single thread whose accountId equals first and whose threadKey equals
        // second, or null when there is none.
        0 -> {
            // If p1 is not a SQLiteConnection, this cast throws ClassCastException before any
            // statement exists, so there is nothing to close.
            val _connection = p1 as SQLiteConnection
            // prepare sits outside the try, so a failure here, such as a missing table, throws
            // with no statement to release. Every step after a successful prepare is inside the
            // try, so the finally always closes it.
            val _stmt = _connection.prepare("SELECT * FROM threads WHERE accountId = ? AND threadKey = ?")
            try {
                // Bind positions start at 1 and follow the order of the placeholders, so first
                // matches accountId and second matches threadKey. Swapping the two values does not
                // raise an error; the lookup just matches nothing and returns null.
                _stmt.bindText(1, first)
                _stmt.bindText(2, second)
                // Each index is resolved by name against the SELECT * result and looked up only
                // once, before stepping. If the table lacks a column, getColumnIndexOrThrow throws
                // at this point, so a schema mismatch appears before any row is read.
                val _columnIndexOfAccountId = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfThreadKey = getColumnIndexOrThrow(_stmt, "threadKey")
                val _columnIndexOfThreadId = getColumnIndexOrThrow(_stmt, "threadId")
                val _columnIndexOfSiteId = getColumnIndexOrThrow(_stmt, "siteId")
                val _columnIndexOfLabel = getColumnIndexOrThrow(_stmt, "label")
                val _columnIndexOfLastSeq = getColumnIndexOrThrow(_stmt, "lastSeq")
                val _columnIndexOfFetchedSeq = getColumnIndexOrThrow(_stmt, "fetchedSeq")
                val _columnIndexOfGuardDeliveredSeq = getColumnIndexOrThrow(_stmt, "guardDeliveredSeq")
                val _columnIndexOfGuardReadSeq = getColumnIndexOrThrow(_stmt, "guardReadSeq")
                val _columnIndexOfGuardReadWantedSeq = getColumnIndexOrThrow(_stmt, "guardReadWantedSeq")
                val _columnIndexOfPeerDeliveredSeq = getColumnIndexOrThrow(_stmt, "peerDeliveredSeq")
                val _columnIndexOfPeerReadSeq = getColumnIndexOrThrow(_stmt, "peerReadSeq")
                val _columnIndexOfPeerReadByName = getColumnIndexOrThrow(_stmt, "peerReadByName")
                val _columnIndexOfLastMessageAt = getColumnIndexOrThrow(_stmt, "lastMessageAt")
                val _columnIndexOfSyncedRev = getColumnIndexOrThrow(_stmt, "syncedRev")
                // step() is called only once. It returns true when a row is available, so only the
                // first matching row is mapped; any further matches are ignored. No match gives
                // null instead of an exception.
                val _result: ThreadRow? = if (_stmt.step()) {
                    val _tmpAccountId: String
                    // Columns read straight away with getText, with no isNull check, rely on the
                    // schema storing a non-null value there, because the matching ThreadRow
                    // parameters are non-nullable Strings.
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpThreadKey: String
                    _tmpThreadKey = _stmt.getText(_columnIndexOfThreadKey)
                    val _tmpThreadId: String?
                    if (_stmt.isNull(_columnIndexOfThreadId)) {
                        _tmpThreadId = null
                    } else {
                        _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
                    }
                    val _tmpSiteId: String?
                    if (_stmt.isNull(_columnIndexOfSiteId)) {
                        _tmpSiteId = null
                    } else {
                        _tmpSiteId = _stmt.getText(_columnIndexOfSiteId)
                    }
                    val _tmpLabel: String
                    _tmpLabel = _stmt.getText(_columnIndexOfLabel)
                    val _tmpLastSeq: Long
                    // The sequence counters and syncedRev are read as Long without a null check
                    // and passed to non-nullable Long parameters.
                    _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq)
                    val _tmpFetchedSeq: Long
                    _tmpFetchedSeq = _stmt.getLong(_columnIndexOfFetchedSeq)
                    val _tmpGuardDeliveredSeq: Long
                    _tmpGuardDeliveredSeq = _stmt.getLong(_columnIndexOfGuardDeliveredSeq)
                    val _tmpGuardReadSeq: Long
                    _tmpGuardReadSeq = _stmt.getLong(_columnIndexOfGuardReadSeq)
                    val _tmpGuardReadWantedSeq: Long
                    _tmpGuardReadWantedSeq = _stmt.getLong(_columnIndexOfGuardReadWantedSeq)
                    val _tmpPeerDeliveredSeq: Long
                    _tmpPeerDeliveredSeq = _stmt.getLong(_columnIndexOfPeerDeliveredSeq)
                    val _tmpPeerReadSeq: Long
                    _tmpPeerReadSeq = _stmt.getLong(_columnIndexOfPeerReadSeq)
                    val _tmpPeerReadByName: String?
                    if (_stmt.isNull(_columnIndexOfPeerReadByName)) {
                        _tmpPeerReadByName = null
                    } else {
                        _tmpPeerReadByName = _stmt.getText(_columnIndexOfPeerReadByName)
                    }
                    val _tmpLastMessageAt: String?
                    if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
                        _tmpLastMessageAt = null
                    } else {
                        _tmpLastMessageAt = _stmt.getText(_columnIndexOfLastMessageAt)
                    }
                    val _tmpSyncedRev: Long
                    _tmpSyncedRev = _stmt.getLong(_columnIndexOfSyncedRev)
                    // The arguments are positional and must follow the order of ThreadRow's
                    // primary constructor. Adding, removing or reordering a column means changing
                    // both this call and the list of column indices above.
                    ThreadRow(_tmpAccountId,_tmpThreadKey,_tmpThreadId,_tmpSiteId,_tmpLabel,_tmpLastSeq,_tmpFetchedSeq,_tmpGuardDeliveredSeq,_tmpGuardReadSeq,_tmpGuardReadWantedSeq,_tmpPeerDeliveredSeq,_tmpPeerReadSeq,_tmpPeerReadByName,_tmpLastMessageAt,_tmpSyncedRev)
                } else {
                    null
                }
                // _result is the value of the try expression, which becomes the value of this when
                // branch; the finally block runs after the value is computed and does not change
                // it.
                _result
            } finally {
                // Closing in finally releases the prepared statement whether the branch returns
                // normally or throws partway through reading the row.
                _stmt.close()
            }
        }
        // Lists every message of account first whose state text equals second, ordered by
        // capturedAtEpochMs from lowest to highest.
        1 -> {
            val _connection = p1 as SQLiteConnection
            // Rows with equal capturedAtEpochMs have no defined relative order, because nothing
            // else in the ORDER BY breaks the tie.
            val _stmt = _connection.prepare("SELECT * FROM thread_messages WHERE accountId = ? AND accountId != '' AND state = ? ORDER BY capturedAtEpochMs")
            try {
                // The state is compared as exact text, so second has to be spelled exactly as
                // stored; the literal 'QUEUED' used by case 3 is one such value.
                _stmt.bindText(1, first)
                _stmt.bindText(2, second)
                val _columnIndexOfLocalId = getColumnIndexOrThrow(_stmt, "localId")
                val _columnIndexOfAccountId = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfThreadKey = getColumnIndexOrThrow(_stmt, "threadKey")
                val _columnIndexOfServerId = getColumnIndexOrThrow(_stmt, "serverId")
                val _columnIndexOfSeq = getColumnIndexOrThrow(_stmt, "seq")
                val _columnIndexOfFromSide = getColumnIndexOrThrow(_stmt, "fromSide")
                val _columnIndexOfAuthorName = getColumnIndexOrThrow(_stmt, "authorName")
                val _columnIndexOfKind = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfBody = getColumnIndexOrThrow(_stmt, "body")
                val _columnIndexOfQuick = getColumnIndexOrThrow(_stmt, "quick")
                val _columnIndexOfMediaId = getColumnIndexOrThrow(_stmt, "mediaId")
                val _columnIndexOfMediaClientId = getColumnIndexOrThrow(_stmt, "mediaClientId")
                val _columnIndexOfDutySessionId = getColumnIndexOrThrow(_stmt, "dutySessionId")
                val _columnIndexOfCapturedAt = getColumnIndexOrThrow(_stmt, "capturedAt")
                val _columnIndexOfCapturedAtEpochMs = getColumnIndexOrThrow(_stmt, "capturedAtEpochMs")
                val _columnIndexOfCreatedAt = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfState = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfAttempts = getColumnIndexOrThrow(_stmt, "attempts")
                val _columnIndexOfLastError = getColumnIndexOrThrow(_stmt, "lastError")
                val _columnIndexOfReplyToSeq = getColumnIndexOrThrow(_stmt, "replyToSeq")
                val _columnIndexOfReplyFrom = getColumnIndexOrThrow(_stmt, "replyFrom")
                val _columnIndexOfReplyPreview = getColumnIndexOrThrow(_stmt, "replyPreview")
                val _columnIndexOfDeleted = getColumnIndexOrThrow(_stmt, "deleted")
                val _columnIndexOfReactions = getColumnIndexOrThrow(_stmt, "reactions")
                val _columnIndexOfEditedAt = getColumnIndexOrThrow(_stmt, "editedAt")
                val _columnIndexOfLat = getColumnIndexOrThrow(_stmt, "lat")
                val _columnIndexOfLng = getColumnIndexOrThrow(_stmt, "lng")
                val _columnIndexOfAccuracyM = getColumnIndexOrThrow(_stmt, "accuracyM")
                val _columnIndexOfForwarded = getColumnIndexOrThrow(_stmt, "forwarded")
                val _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfWaveform = getColumnIndexOrThrow(_stmt, "waveform")
                // The list starts empty and is returned even when nothing matches, so callers get
                // an empty list, never null.
                val _result: MutableList<ThreadMessageRow> = mutableListOf<ThreadMessageRow>()
                // Each call to step() moves to the next row until it returns false, and every pass
                // builds a separate ThreadMessageRow from the current row.
                while (_stmt.step()) {
                    val _item: ThreadMessageRow
                    val _tmpLocalId: String
                    _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpThreadKey: String
                    _tmpThreadKey = _stmt.getText(_columnIndexOfThreadKey)
                    val _tmpServerId: String?
                    if (_stmt.isNull(_columnIndexOfServerId)) {
                        _tmpServerId = null
                    } else {
                        _tmpServerId = _stmt.getText(_columnIndexOfServerId)
                    }
                    // seq, replyToSeq and durationMs are nullable Long values, so they go through
                    // isNull before getLong, unlike capturedAtEpochMs, which is read directly.
                    val _tmpSeq: Long?
                    if (_stmt.isNull(_columnIndexOfSeq)) {
                        _tmpSeq = null
                    } else {
                        _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
                    }
                    val _tmpFromSide: String
                    _tmpFromSide = _stmt.getText(_columnIndexOfFromSide)
                    val _tmpAuthorName: String?
                    if (_stmt.isNull(_columnIndexOfAuthorName)) {
                        _tmpAuthorName = null
                    } else {
                        _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
                    }
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpBody: String
                    _tmpBody = _stmt.getText(_columnIndexOfBody)
                    val _tmpQuick: String?
                    if (_stmt.isNull(_columnIndexOfQuick)) {
                        _tmpQuick = null
                    } else {
                        _tmpQuick = _stmt.getText(_columnIndexOfQuick)
                    }
                    val _tmpMediaId: String?
                    if (_stmt.isNull(_columnIndexOfMediaId)) {
                        _tmpMediaId = null
                    } else {
                        _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
                    }
                    val _tmpMediaClientId: String?
                    if (_stmt.isNull(_columnIndexOfMediaClientId)) {
                        _tmpMediaClientId = null
                    } else {
                        _tmpMediaClientId = _stmt.getText(_columnIndexOfMediaClientId)
                    }
                    val _tmpDutySessionId: String?
                    if (_stmt.isNull(_columnIndexOfDutySessionId)) {
                        _tmpDutySessionId = null
                    } else {
                        _tmpDutySessionId = _stmt.getText(_columnIndexOfDutySessionId)
                    }
                    val _tmpCapturedAt: String
                    _tmpCapturedAt = _stmt.getText(_columnIndexOfCapturedAt)
                    val _tmpCapturedAtEpochMs: Long
                    _tmpCapturedAtEpochMs = _stmt.getLong(_columnIndexOfCapturedAtEpochMs)
                    val _tmpCreatedAt: String?
                    if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                        _tmpCreatedAt = null
                    } else {
                        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
                    }
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpAttempts: Int
                    // attempts is stored as an integer and read as Long, then narrowed with
                    // toInt(); a stored value outside the Int range keeps only its low 32 bits.
                    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
                    val _tmpLastError: String?
                    if (_stmt.isNull(_columnIndexOfLastError)) {
                        _tmpLastError = null
                    } else {
                        _tmpLastError = _stmt.getText(_columnIndexOfLastError)
                    }
                    val _tmpReplyToSeq: Long?
                    if (_stmt.isNull(_columnIndexOfReplyToSeq)) {
                        _tmpReplyToSeq = null
                    } else {
                        _tmpReplyToSeq = _stmt.getLong(_columnIndexOfReplyToSeq)
                    }
                    val _tmpReplyFrom: String?
                    if (_stmt.isNull(_columnIndexOfReplyFrom)) {
                        _tmpReplyFrom = null
                    } else {
                        _tmpReplyFrom = _stmt.getText(_columnIndexOfReplyFrom)
                    }
                    val _tmpReplyPreview: String?
                    if (_stmt.isNull(_columnIndexOfReplyPreview)) {
                        _tmpReplyPreview = null
                    } else {
                        _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
                    }
                    val _tmpDeleted: Boolean
                    // Booleans are stored as integers, and any value that is nonzero after toInt()
                    // becomes true. For example, 1 gives true and 0 gives false, while 4294967296
                    // narrows to 0 and so gives false.
                    _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
                    val _tmpReactions: String
                    // reactions is read as non-null text, so every message row is expected to hold
                    // a value in this column.
                    _tmpReactions = _stmt.getText(_columnIndexOfReactions)
                    val _tmpEditedAt: String?
                    if (_stmt.isNull(_columnIndexOfEditedAt)) {
                        _tmpEditedAt = null
                    } else {
                        _tmpEditedAt = _stmt.getText(_columnIndexOfEditedAt)
                    }
                    // lat, lng and accuracyM are floating-point columns read with getDouble, and
                    // each becomes null independently when its column is NULL.
                    val _tmpLat: Double?
                    if (_stmt.isNull(_columnIndexOfLat)) {
                        _tmpLat = null
                    } else {
                        _tmpLat = _stmt.getDouble(_columnIndexOfLat)
                    }
                    val _tmpLng: Double?
                    if (_stmt.isNull(_columnIndexOfLng)) {
                        _tmpLng = null
                    } else {
                        _tmpLng = _stmt.getDouble(_columnIndexOfLng)
                    }
                    val _tmpAccuracyM: Double?
                    if (_stmt.isNull(_columnIndexOfAccuracyM)) {
                        _tmpAccuracyM = null
                    } else {
                        _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
                    }
                    val _tmpForwarded: Boolean
                    // forwarded follows the same integer-to-boolean rule as deleted: the value is
                    // narrowed to Int and compared with 0.
                    _tmpForwarded = _stmt.getLong(_columnIndexOfForwarded).toInt() != 0
                    val _tmpDurationMs: Long?
                    if (_stmt.isNull(_columnIndexOfDurationMs)) {
                        _tmpDurationMs = null
                    } else {
                        _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    }
                    val _tmpWaveform: String?
                    if (_stmt.isNull(_columnIndexOfWaveform)) {
                        _tmpWaveform = null
                    } else {
                        _tmpWaveform = _stmt.getText(_columnIndexOfWaveform)
                    }
                    // All 31 arguments are positional and must follow the order of
                    // ThreadMessageRow's constructor. This mapping is repeated in cases 6 and 7,
                    // so a column change has to be made in all three places.
                    _item = ThreadMessageRow(_tmpLocalId,_tmpAccountId,_tmpThreadKey,_tmpServerId,_tmpSeq,_tmpFromSide,_tmpAuthorName,_tmpKind,_tmpBody,_tmpQuick,_tmpMediaId,_tmpMediaClientId,_tmpDutySessionId,_tmpCapturedAt,_tmpCapturedAtEpochMs,_tmpCreatedAt,_tmpState,_tmpAttempts,_tmpLastError,_tmpReplyToSeq,_tmpReplyFrom,_tmpReplyPreview,_tmpDeleted,_tmpReactions,_tmpEditedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpForwarded,_tmpDurationMs,_tmpWaveform)
                    _result.add(_item)
                }
                // The finished list keeps the order given by the ORDER BY clause.
                _result
            } finally {
                // The statement is closed after the loop, or after an exception from any row.
                _stmt.close()
            }
        }
        // Runs the same threads lookup and row mapping as case 0, with first as accountId and
        // second as threadKey, and returns ThreadRow or null. Any change to the query or the
        // mapping in one of the two branches has to be repeated in the other to keep their results
        // equal.
        2 -> {
            val _connection = p1 as SQLiteConnection
            val _stmt = _connection.prepare("SELECT * FROM threads WHERE accountId = ? AND threadKey = ?")
            try {
                _stmt.bindText(1, first)
                _stmt.bindText(2, second)
                val _columnIndexOfAccountId = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfThreadKey = getColumnIndexOrThrow(_stmt, "threadKey")
                val _columnIndexOfThreadId = getColumnIndexOrThrow(_stmt, "threadId")
                val _columnIndexOfSiteId = getColumnIndexOrThrow(_stmt, "siteId")
                val _columnIndexOfLabel = getColumnIndexOrThrow(_stmt, "label")
                val _columnIndexOfLastSeq = getColumnIndexOrThrow(_stmt, "lastSeq")
                val _columnIndexOfFetchedSeq = getColumnIndexOrThrow(_stmt, "fetchedSeq")
                val _columnIndexOfGuardDeliveredSeq = getColumnIndexOrThrow(_stmt, "guardDeliveredSeq")
                val _columnIndexOfGuardReadSeq = getColumnIndexOrThrow(_stmt, "guardReadSeq")
                val _columnIndexOfGuardReadWantedSeq = getColumnIndexOrThrow(_stmt, "guardReadWantedSeq")
                val _columnIndexOfPeerDeliveredSeq = getColumnIndexOrThrow(_stmt, "peerDeliveredSeq")
                val _columnIndexOfPeerReadSeq = getColumnIndexOrThrow(_stmt, "peerReadSeq")
                val _columnIndexOfPeerReadByName = getColumnIndexOrThrow(_stmt, "peerReadByName")
                val _columnIndexOfLastMessageAt = getColumnIndexOrThrow(_stmt, "lastMessageAt")
                val _columnIndexOfSyncedRev = getColumnIndexOrThrow(_stmt, "syncedRev")
                // Only the first matching row is mapped, and no row gives null, just as in case 0.
                val _result: ThreadRow? = if (_stmt.step()) {
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpThreadKey: String
                    _tmpThreadKey = _stmt.getText(_columnIndexOfThreadKey)
                    val _tmpThreadId: String?
                    if (_stmt.isNull(_columnIndexOfThreadId)) {
                        _tmpThreadId = null
                    } else {
                        _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
                    }
                    val _tmpSiteId: String?
                    if (_stmt.isNull(_columnIndexOfSiteId)) {
                        _tmpSiteId = null
                    } else {
                        _tmpSiteId = _stmt.getText(_columnIndexOfSiteId)
                    }
                    val _tmpLabel: String
                    _tmpLabel = _stmt.getText(_columnIndexOfLabel)
                    val _tmpLastSeq: Long
                    _tmpLastSeq = _stmt.getLong(_columnIndexOfLastSeq)
                    val _tmpFetchedSeq: Long
                    _tmpFetchedSeq = _stmt.getLong(_columnIndexOfFetchedSeq)
                    val _tmpGuardDeliveredSeq: Long
                    _tmpGuardDeliveredSeq = _stmt.getLong(_columnIndexOfGuardDeliveredSeq)
                    val _tmpGuardReadSeq: Long
                    _tmpGuardReadSeq = _stmt.getLong(_columnIndexOfGuardReadSeq)
                    val _tmpGuardReadWantedSeq: Long
                    _tmpGuardReadWantedSeq = _stmt.getLong(_columnIndexOfGuardReadWantedSeq)
                    val _tmpPeerDeliveredSeq: Long
                    _tmpPeerDeliveredSeq = _stmt.getLong(_columnIndexOfPeerDeliveredSeq)
                    val _tmpPeerReadSeq: Long
                    _tmpPeerReadSeq = _stmt.getLong(_columnIndexOfPeerReadSeq)
                    val _tmpPeerReadByName: String?
                    if (_stmt.isNull(_columnIndexOfPeerReadByName)) {
                        _tmpPeerReadByName = null
                    } else {
                        _tmpPeerReadByName = _stmt.getText(_columnIndexOfPeerReadByName)
                    }
                    val _tmpLastMessageAt: String?
                    if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
                        _tmpLastMessageAt = null
                    } else {
                        _tmpLastMessageAt = _stmt.getText(_columnIndexOfLastMessageAt)
                    }
                    val _tmpSyncedRev: Long
                    _tmpSyncedRev = _stmt.getLong(_columnIndexOfSyncedRev)
                    // Same positional constructor order as in case 0.
                    ThreadRow(_tmpAccountId,_tmpThreadKey,_tmpThreadId,_tmpSiteId,_tmpLabel,_tmpLastSeq,_tmpFetchedSeq,_tmpGuardDeliveredSeq,_tmpGuardReadSeq,_tmpGuardReadWantedSeq,_tmpPeerDeliveredSeq,_tmpPeerReadSeq,_tmpPeerReadByName,_tmpLastMessageAt,_tmpSyncedRev)
                } else {
                    null
                }
                _result
            } finally {
                // The statement is released here on both the success path and the failure path.
                _stmt.close()
            }
        }
        // Moves one message from QUEUED to SENDING and returns how many rows changed. Because
        // state = 'QUEUED' is part of the WHERE clause, the update only happens if the message is
        // still queued. A second call after a successful one changes 0 rows, so a result of 1
        // means this call made the change.
        3 -> {
            val _connection = p1 as SQLiteConnection
            // A result of 0 covers three cases that the caller cannot tell apart: no message with
            // this localId, the message belongs to another account, or the message is no longer
            // QUEUED.
            val _stmt = _connection.prepare("UPDATE thread_messages SET state = 'SENDING' WHERE localId = ? AND accountId = ? AND state = 'QUEUED'")
            try {
                // In this case first is the localId and second is the accountId, the reverse of
                // the roles in cases 0 and 1.
                _stmt.bindText(1, first)
                _stmt.bindText(2, second)
                // For an UPDATE, step() runs the statement and returns no row, so its return value
                // is not needed.
                _stmt.step()
                // getTotalChangedRows reads the change count of the most recent write on this
                // connection. It has to run right after step() and before any other write on the
                // same connection, or it would report that write instead. Its value is the result
                // of the branch.
                getTotalChangedRows(_connection)
            } finally {
                // Closing happens after the count is read, so the count comes from this UPDATE.
                _stmt.close()
            }
        }
        // Deletes at most the message that matches both localId (first) and accountId (second),
        // and returns the number of deleted rows: 0 when nothing matched.
        4 -> {
            val _connection = p1 as SQLiteConnection
            // Requiring accountId as well means a localId that belongs to another account deletes
            // nothing.
            val _stmt = _connection.prepare("DELETE FROM thread_messages WHERE localId = ? AND accountId = ?")
            try {
                _stmt.bindText(1, first)
                _stmt.bindText(2, second)
                _stmt.step()
                // Same rule as case 3: the count must be read right after step() on this
                // connection.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
        5 -> {
            val _connection = p1 as SQLiteConnection
            // Deletes the threads of account first whose threadKey starts with 'unit:' and whose
            // siteId is NULL or differs from second. For example, with second = s2: unit:a with
            // siteId s1 is deleted, unit:b with NULL siteId is deleted, unit:c with siteId s2 is
            // kept, and a key not starting with unit: is kept whatever its site. The IS NULL test
            // is needed because NULL != ? is not true in SQL, so rows with a NULL site would
            // otherwise survive. SQLite's LIKE ignores ASCII case by default, so 'UNIT:' keys also
            // match.
            val _stmt = _connection.prepare("DELETE FROM threads WHERE accountId = ? AND threadKey LIKE 'unit:%' AND (siteId IS NULL OR siteId != ?)")
            try {
                _stmt.bindText(1, first)
                _stmt.bindText(2, second)
                // step() runs the DELETE once. No count is read, so the caller cannot learn how
                // many threads were removed.
                _stmt.step()
            } finally {
                _stmt.close()
            }
            // The branch returns Unit, unlike cases 3 and 4, which report a row count.
            Unit
        }
        // Returns up to the 200 most recent messages of one thread (accountId first, threadKey
        // second), listed from oldest to newest.
        6 -> {
            val _connection = p1 as SQLiteConnection
            // The inner query sorts rows with a NULL seq first (seq IS NULL is 1 for them, and
            // DESC puts 1 before 0), then by seq and capture time from high to low, and keeps 200
            // rows. The outer query puts that window back in ascending order, with sequenced rows
            // first by seq and NULL-seq rows last by capture time. For example, with seq 1..245
            // plus 5 rows without seq, the inner query keeps those 5 plus seq 245..51, and the
            // output is seq 51..245 followed by the 5 in capture order.
            val _stmt = _connection.prepare("SELECT * FROM (SELECT * FROM thread_messages WHERE accountId = ? AND threadKey = ? ORDER BY seq IS NULL DESC, seq DESC, capturedAtEpochMs DESC LIMIT ?) ORDER BY seq IS NULL, seq, capturedAtEpochMs")
            try {
                _stmt.bindText(1, first)
                _stmt.bindText(2, second)
                // The window size is bound as the third parameter, the LIMIT placeholder; changing
                // 200 changes how many rows the inner query keeps.
                _stmt.bindLong(3, 200.toLong())
                val _columnIndexOfLocalId = getColumnIndexOrThrow(_stmt, "localId")
                val _columnIndexOfAccountId = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfThreadKey = getColumnIndexOrThrow(_stmt, "threadKey")
                val _columnIndexOfServerId = getColumnIndexOrThrow(_stmt, "serverId")
                val _columnIndexOfSeq = getColumnIndexOrThrow(_stmt, "seq")
                val _columnIndexOfFromSide = getColumnIndexOrThrow(_stmt, "fromSide")
                val _columnIndexOfAuthorName = getColumnIndexOrThrow(_stmt, "authorName")
                val _columnIndexOfKind = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfBody = getColumnIndexOrThrow(_stmt, "body")
                val _columnIndexOfQuick = getColumnIndexOrThrow(_stmt, "quick")
                val _columnIndexOfMediaId = getColumnIndexOrThrow(_stmt, "mediaId")
                val _columnIndexOfMediaClientId = getColumnIndexOrThrow(_stmt, "mediaClientId")
                val _columnIndexOfDutySessionId = getColumnIndexOrThrow(_stmt, "dutySessionId")
                val _columnIndexOfCapturedAt = getColumnIndexOrThrow(_stmt, "capturedAt")
                val _columnIndexOfCapturedAtEpochMs = getColumnIndexOrThrow(_stmt, "capturedAtEpochMs")
                val _columnIndexOfCreatedAt = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfState = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfAttempts = getColumnIndexOrThrow(_stmt, "attempts")
                val _columnIndexOfLastError = getColumnIndexOrThrow(_stmt, "lastError")
                val _columnIndexOfReplyToSeq = getColumnIndexOrThrow(_stmt, "replyToSeq")
                val _columnIndexOfReplyFrom = getColumnIndexOrThrow(_stmt, "replyFrom")
                val _columnIndexOfReplyPreview = getColumnIndexOrThrow(_stmt, "replyPreview")
                val _columnIndexOfDeleted = getColumnIndexOrThrow(_stmt, "deleted")
                val _columnIndexOfReactions = getColumnIndexOrThrow(_stmt, "reactions")
                val _columnIndexOfEditedAt = getColumnIndexOrThrow(_stmt, "editedAt")
                val _columnIndexOfLat = getColumnIndexOrThrow(_stmt, "lat")
                val _columnIndexOfLng = getColumnIndexOrThrow(_stmt, "lng")
                val _columnIndexOfAccuracyM = getColumnIndexOrThrow(_stmt, "accuracyM")
                val _columnIndexOfForwarded = getColumnIndexOrThrow(_stmt, "forwarded")
                val _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfWaveform = getColumnIndexOrThrow(_stmt, "waveform")
                // A thread with no messages gives an empty list.
                val _result: MutableList<ThreadMessageRow> = mutableListOf<ThreadMessageRow>()
                // Rows arrive already in the outer query's ascending order, so appending them
                // keeps that order without any sorting in Kotlin.
                while (_stmt.step()) {
                    val _item: ThreadMessageRow
                    val _tmpLocalId: String
                    _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpThreadKey: String
                    _tmpThreadKey = _stmt.getText(_columnIndexOfThreadKey)
                    val _tmpServerId: String?
                    if (_stmt.isNull(_columnIndexOfServerId)) {
                        _tmpServerId = null
                    } else {
                        _tmpServerId = _stmt.getText(_columnIndexOfServerId)
                    }
                    val _tmpSeq: Long?
                    if (_stmt.isNull(_columnIndexOfSeq)) {
                        _tmpSeq = null
                    } else {
                        _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
                    }
                    val _tmpFromSide: String
                    _tmpFromSide = _stmt.getText(_columnIndexOfFromSide)
                    val _tmpAuthorName: String?
                    if (_stmt.isNull(_columnIndexOfAuthorName)) {
                        _tmpAuthorName = null
                    } else {
                        _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
                    }
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpBody: String
                    _tmpBody = _stmt.getText(_columnIndexOfBody)
                    val _tmpQuick: String?
                    if (_stmt.isNull(_columnIndexOfQuick)) {
                        _tmpQuick = null
                    } else {
                        _tmpQuick = _stmt.getText(_columnIndexOfQuick)
                    }
                    val _tmpMediaId: String?
                    if (_stmt.isNull(_columnIndexOfMediaId)) {
                        _tmpMediaId = null
                    } else {
                        _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
                    }
                    val _tmpMediaClientId: String?
                    if (_stmt.isNull(_columnIndexOfMediaClientId)) {
                        _tmpMediaClientId = null
                    } else {
                        _tmpMediaClientId = _stmt.getText(_columnIndexOfMediaClientId)
                    }
                    val _tmpDutySessionId: String?
                    if (_stmt.isNull(_columnIndexOfDutySessionId)) {
                        _tmpDutySessionId = null
                    } else {
                        _tmpDutySessionId = _stmt.getText(_columnIndexOfDutySessionId)
                    }
                    val _tmpCapturedAt: String
                    _tmpCapturedAt = _stmt.getText(_columnIndexOfCapturedAt)
                    val _tmpCapturedAtEpochMs: Long
                    _tmpCapturedAtEpochMs = _stmt.getLong(_columnIndexOfCapturedAtEpochMs)
                    val _tmpCreatedAt: String?
                    if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                        _tmpCreatedAt = null
                    } else {
                        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
                    }
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpAttempts: Int
                    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
                    val _tmpLastError: String?
                    if (_stmt.isNull(_columnIndexOfLastError)) {
                        _tmpLastError = null
                    } else {
                        _tmpLastError = _stmt.getText(_columnIndexOfLastError)
                    }
                    val _tmpReplyToSeq: Long?
                    if (_stmt.isNull(_columnIndexOfReplyToSeq)) {
                        _tmpReplyToSeq = null
                    } else {
                        _tmpReplyToSeq = _stmt.getLong(_columnIndexOfReplyToSeq)
                    }
                    val _tmpReplyFrom: String?
                    if (_stmt.isNull(_columnIndexOfReplyFrom)) {
                        _tmpReplyFrom = null
                    } else {
                        _tmpReplyFrom = _stmt.getText(_columnIndexOfReplyFrom)
                    }
                    val _tmpReplyPreview: String?
                    if (_stmt.isNull(_columnIndexOfReplyPreview)) {
                        _tmpReplyPreview = null
                    } else {
                        _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
                    }
                    val _tmpDeleted: Boolean
                    _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
                    val _tmpReactions: String
                    _tmpReactions = _stmt.getText(_columnIndexOfReactions)
                    val _tmpEditedAt: String?
                    if (_stmt.isNull(_columnIndexOfEditedAt)) {
                        _tmpEditedAt = null
                    } else {
                        _tmpEditedAt = _stmt.getText(_columnIndexOfEditedAt)
                    }
                    val _tmpLat: Double?
                    if (_stmt.isNull(_columnIndexOfLat)) {
                        _tmpLat = null
                    } else {
                        _tmpLat = _stmt.getDouble(_columnIndexOfLat)
                    }
                    val _tmpLng: Double?
                    if (_stmt.isNull(_columnIndexOfLng)) {
                        _tmpLng = null
                    } else {
                        _tmpLng = _stmt.getDouble(_columnIndexOfLng)
                    }
                    val _tmpAccuracyM: Double?
                    if (_stmt.isNull(_columnIndexOfAccuracyM)) {
                        _tmpAccuracyM = null
                    } else {
                        _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
                    }
                    val _tmpForwarded: Boolean
                    _tmpForwarded = _stmt.getLong(_columnIndexOfForwarded).toInt() != 0
                    val _tmpDurationMs: Long?
                    if (_stmt.isNull(_columnIndexOfDurationMs)) {
                        _tmpDurationMs = null
                    } else {
                        _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    }
                    val _tmpWaveform: String?
                    if (_stmt.isNull(_columnIndexOfWaveform)) {
                        _tmpWaveform = null
                    } else {
                        _tmpWaveform = _stmt.getText(_columnIndexOfWaveform)
                    }
                    // Same 31-argument positional mapping as in case 1.
                    _item = ThreadMessageRow(_tmpLocalId,_tmpAccountId,_tmpThreadKey,_tmpServerId,_tmpSeq,_tmpFromSide,_tmpAuthorName,_tmpKind,_tmpBody,_tmpQuick,_tmpMediaId,_tmpMediaClientId,_tmpDutySessionId,_tmpCapturedAt,_tmpCapturedAtEpochMs,_tmpCreatedAt,_tmpState,_tmpAttempts,_tmpLastError,_tmpReplyToSeq,_tmpReplyFrom,_tmpReplyPreview,_tmpDeleted,_tmpReactions,_tmpEditedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpForwarded,_tmpDurationMs,_tmpWaveform)
                    _result.add(_item)
                }
                // The list holds at most 200 items because of the bound LIMIT.
                _result
            } finally {
                _stmt.close()
            }
        }
        // Fetches one message by localId (first) and accountId (second), and returns null when no
        // row matches both.
        7 -> {
            val _connection = p1 as SQLiteConnection
            // Matching on accountId too means a localId from another account gives null rather
            // than that account's message.
            val _stmt = _connection.prepare("SELECT * FROM thread_messages WHERE localId = ? AND accountId = ?")
            try {
                _stmt.bindText(1, first)
                _stmt.bindText(2, second)
                val _columnIndexOfLocalId = getColumnIndexOrThrow(_stmt, "localId")
                val _columnIndexOfAccountId = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfThreadKey = getColumnIndexOrThrow(_stmt, "threadKey")
                val _columnIndexOfServerId = getColumnIndexOrThrow(_stmt, "serverId")
                val _columnIndexOfSeq = getColumnIndexOrThrow(_stmt, "seq")
                val _columnIndexOfFromSide = getColumnIndexOrThrow(_stmt, "fromSide")
                val _columnIndexOfAuthorName = getColumnIndexOrThrow(_stmt, "authorName")
                val _columnIndexOfKind = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfBody = getColumnIndexOrThrow(_stmt, "body")
                val _columnIndexOfQuick = getColumnIndexOrThrow(_stmt, "quick")
                val _columnIndexOfMediaId = getColumnIndexOrThrow(_stmt, "mediaId")
                val _columnIndexOfMediaClientId = getColumnIndexOrThrow(_stmt, "mediaClientId")
                val _columnIndexOfDutySessionId = getColumnIndexOrThrow(_stmt, "dutySessionId")
                val _columnIndexOfCapturedAt = getColumnIndexOrThrow(_stmt, "capturedAt")
                val _columnIndexOfCapturedAtEpochMs = getColumnIndexOrThrow(_stmt, "capturedAtEpochMs")
                val _columnIndexOfCreatedAt = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfState = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfAttempts = getColumnIndexOrThrow(_stmt, "attempts")
                val _columnIndexOfLastError = getColumnIndexOrThrow(_stmt, "lastError")
                val _columnIndexOfReplyToSeq = getColumnIndexOrThrow(_stmt, "replyToSeq")
                val _columnIndexOfReplyFrom = getColumnIndexOrThrow(_stmt, "replyFrom")
                val _columnIndexOfReplyPreview = getColumnIndexOrThrow(_stmt, "replyPreview")
                val _columnIndexOfDeleted = getColumnIndexOrThrow(_stmt, "deleted")
                val _columnIndexOfReactions = getColumnIndexOrThrow(_stmt, "reactions")
                val _columnIndexOfEditedAt = getColumnIndexOrThrow(_stmt, "editedAt")
                val _columnIndexOfLat = getColumnIndexOrThrow(_stmt, "lat")
                val _columnIndexOfLng = getColumnIndexOrThrow(_stmt, "lng")
                val _columnIndexOfAccuracyM = getColumnIndexOrThrow(_stmt, "accuracyM")
                val _columnIndexOfForwarded = getColumnIndexOrThrow(_stmt, "forwarded")
                val _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfWaveform = getColumnIndexOrThrow(_stmt, "waveform")
                // Only the first row is mapped, so at most one ThreadMessageRow is returned.
                val _result: ThreadMessageRow? = if (_stmt.step()) {
                    val _tmpLocalId: String
                    _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpThreadKey: String
                    _tmpThreadKey = _stmt.getText(_columnIndexOfThreadKey)
                    val _tmpServerId: String?
                    if (_stmt.isNull(_columnIndexOfServerId)) {
                        _tmpServerId = null
                    } else {
                        _tmpServerId = _stmt.getText(_columnIndexOfServerId)
                    }
                    val _tmpSeq: Long?
                    if (_stmt.isNull(_columnIndexOfSeq)) {
                        _tmpSeq = null
                    } else {
                        _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
                    }
                    val _tmpFromSide: String
                    _tmpFromSide = _stmt.getText(_columnIndexOfFromSide)
                    val _tmpAuthorName: String?
                    if (_stmt.isNull(_columnIndexOfAuthorName)) {
                        _tmpAuthorName = null
                    } else {
                        _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
                    }
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpBody: String
                    _tmpBody = _stmt.getText(_columnIndexOfBody)
                    val _tmpQuick: String?
                    if (_stmt.isNull(_columnIndexOfQuick)) {
                        _tmpQuick = null
                    } else {
                        _tmpQuick = _stmt.getText(_columnIndexOfQuick)
                    }
                    val _tmpMediaId: String?
                    if (_stmt.isNull(_columnIndexOfMediaId)) {
                        _tmpMediaId = null
                    } else {
                        _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
                    }
                    val _tmpMediaClientId: String?
                    if (_stmt.isNull(_columnIndexOfMediaClientId)) {
                        _tmpMediaClientId = null
                    } else {
                        _tmpMediaClientId = _stmt.getText(_columnIndexOfMediaClientId)
                    }
                    val _tmpDutySessionId: String?
                    if (_stmt.isNull(_columnIndexOfDutySessionId)) {
                        _tmpDutySessionId = null
                    } else {
                        _tmpDutySessionId = _stmt.getText(_columnIndexOfDutySessionId)
                    }
                    val _tmpCapturedAt: String
                    _tmpCapturedAt = _stmt.getText(_columnIndexOfCapturedAt)
                    val _tmpCapturedAtEpochMs: Long
                    _tmpCapturedAtEpochMs = _stmt.getLong(_columnIndexOfCapturedAtEpochMs)
                    val _tmpCreatedAt: String?
                    if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                        _tmpCreatedAt = null
                    } else {
                        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
                    }
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpAttempts: Int
                    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
                    val _tmpLastError: String?
                    if (_stmt.isNull(_columnIndexOfLastError)) {
                        _tmpLastError = null
                    } else {
                        _tmpLastError = _stmt.getText(_columnIndexOfLastError)
                    }
                    val _tmpReplyToSeq: Long?
                    if (_stmt.isNull(_columnIndexOfReplyToSeq)) {
                        _tmpReplyToSeq = null
                    } else {
                        _tmpReplyToSeq = _stmt.getLong(_columnIndexOfReplyToSeq)
                    }
                    val _tmpReplyFrom: String?
                    if (_stmt.isNull(_columnIndexOfReplyFrom)) {
                        _tmpReplyFrom = null
                    } else {
                        _tmpReplyFrom = _stmt.getText(_columnIndexOfReplyFrom)
                    }
                    val _tmpReplyPreview: String?
                    if (_stmt.isNull(_columnIndexOfReplyPreview)) {
                        _tmpReplyPreview = null
                    } else {
                        _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
                    }
                    val _tmpDeleted: Boolean
                    _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
                    val _tmpReactions: String
                    _tmpReactions = _stmt.getText(_columnIndexOfReactions)
                    val _tmpEditedAt: String?
                    if (_stmt.isNull(_columnIndexOfEditedAt)) {
                        _tmpEditedAt = null
                    } else {
                        _tmpEditedAt = _stmt.getText(_columnIndexOfEditedAt)
                    }
                    val _tmpLat: Double?
                    if (_stmt.isNull(_columnIndexOfLat)) {
                        _tmpLat = null
                    } else {
                        _tmpLat = _stmt.getDouble(_columnIndexOfLat)
                    }
                    val _tmpLng: Double?
                    if (_stmt.isNull(_columnIndexOfLng)) {
                        _tmpLng = null
                    } else {
                        _tmpLng = _stmt.getDouble(_columnIndexOfLng)
                    }
                    val _tmpAccuracyM: Double?
                    if (_stmt.isNull(_columnIndexOfAccuracyM)) {
                        _tmpAccuracyM = null
                    } else {
                        _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
                    }
                    val _tmpForwarded: Boolean
                    _tmpForwarded = _stmt.getLong(_columnIndexOfForwarded).toInt() != 0
                    val _tmpDurationMs: Long?
                    if (_stmt.isNull(_columnIndexOfDurationMs)) {
                        _tmpDurationMs = null
                    } else {
                        _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    }
                    val _tmpWaveform: String?
                    if (_stmt.isNull(_columnIndexOfWaveform)) {
                        _tmpWaveform = null
                    } else {
                        _tmpWaveform = _stmt.getText(_columnIndexOfWaveform)
                    }
                    // Same constructor order as in cases 1 and 6.
                    ThreadMessageRow(_tmpLocalId,_tmpAccountId,_tmpThreadKey,_tmpServerId,_tmpSeq,_tmpFromSide,_tmpAuthorName,_tmpKind,_tmpBody,_tmpQuick,_tmpMediaId,_tmpMediaClientId,_tmpDutySessionId,_tmpCapturedAt,_tmpCapturedAtEpochMs,_tmpCreatedAt,_tmpState,_tmpAttempts,_tmpLastError,_tmpReplyToSeq,_tmpReplyFrom,_tmpReplyPreview,_tmpDeleted,_tmpReactions,_tmpEditedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpForwarded,_tmpDurationMs,_tmpWaveform)
                } else {
                    null
                }
                // The nullable row becomes the result of the branch after the finally block closes
                // the statement.
                _result
            } finally {
                _stmt.close()
            }
        }
        else -> {
            // Any classId outside 0 to 7 reaches this branch, which requires p1 to be a
            // SemanticsConfiguration. It marks the node as a button described by first, and
            // selected when first equals second. For example, first = Alerts and second = Alerts
            // gives selected true, while second = Chat gives false. The comparison is exact,
            // case-sensitive string equality.
            with(p1 as SemanticsConfiguration) {
                role = Role.Button
                contentDescription = first
                selected = first == second
            }
            // Unit is returned so this branch, like the database write in case 5, gives the caller
            // no value.
            Unit
        }
    }
}
