/*
 * Runs one of 29 operations chosen by classId on a single argument and returns the result as Any?.
 * For classId 0 and any value above 28 the argument is an event item tested against first and
 * second. For classId 1 it is a server logbook response turned into rows. Every other branch casts
 * it to an open SQLiteConnection, prepares one statement, binds first and second as text, steps
 * the statement, maps the result and closes the statement in a finally block. Writes return the
 * changed-row count or Unit, and reads return a list in query order, one entity or null, or an Int
 * count. Most queries pair accountId = ? with accountId != '', so a blank account id matches
 * nothing.
 */
package com.ralbedor.guard.n1.parcel

import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import com.ralbedor.guard.n1.api.LogbookEntriesResponse
import com.ralbedor.guard.n1.logbook.LogbookBook
import com.ralbedor.guard.n1.outbox.CheckpointOutboxEntity
import com.ralbedor.guard.n1.outbox.HouseholdEditEntity
import com.ralbedor.guard.n1.outbox.LogbookEventEntity
import com.ralbedor.guard.n1.outbox.MediaOutboxEntity
import com.ralbedor.guard.n1.outbox.ParcelEventEntity
import com.ralbedor.guard.n1.outbox.ParcelEventItem
import com.ralbedor.guard.n1.outbox.PorterEventEntity
import com.ralbedor.guard.n1.outbox.PorterEventItem
import com.ralbedor.guard.n1.outbox.ResidentRequestEntity
import com.ralbedor.guard.n1.outbox.ResidentSosAlertEntity

/**
 * Callback selected by [classId]: outbox row filters, logbook row building,
 * and outbox statements bound to [first] and [second].
 */
class ParcelBookQueryLambda(
    val classId: Int,
    val first: String,
    val second: String,
) : Function1<Any?, Any?> {
    /**
     * The parameter is named connection, but its real type depends on classId: a ParcelEventItem,
     * a LogbookEntriesResponse, a PorterEventItem or a SQLiteConnection. The return value varies
     * the same way and can be a Boolean, whatever LogbookBook.rows returns, an Int, Unit, a single
     * entity or null, or an ArrayList of entities. Its static type is Any?, so the value's real
     * type follows from the selector and not from the signature.
     */
    override fun invoke(connection: Any?): Any? {
        // Each value from 0 to 28 has its own branch. Any other value, whether negative or above
        // 28, falls through to the else branch at the end and is treated as a porter item filter.
        when (classId) {
            // Parcel item filter: it accepts an item only when the item belongs to account first
            // and site second and is a collect event.
            0 -> {
                // The as cast throws when the argument is null or is not a ParcelEventItem, so a
                // selector paired with the wrong argument fails here and never reaches the checks.
                val e = connection as ParcelEventItem
                // isNotBlank runs first, so an empty or whitespace-only first rejects every item,
                // even one whose own accountId is also blank. For example, with first = "a1" and
                // second = "s1", an item with accountId "a1", siteId "s1" and isCollect false
                // gives false, and the same item with isCollect true gives true.
                return first.isNotBlank() && e.accountId == first && e.siteId == second && e.isCollect
            }
            // Builds logbook rows from a server response alone, with no locally stored events.
            1 -> {
                val resp = connection as LogbookEntriesResponse
                // Only the response's entries (second argument) and incidents (sixth argument) are
                // passed in. The other three list positions get empty lists, and first and second
                // go through unchanged, so what they select is decided inside LogbookBook.rows.
                return LogbookBook.rows(emptyList(), resp.entries, first, second, emptyList(), resp.incidents, emptyList())
            }
            // Clears the shift hold on checkpoint outbox rows: for account first, every row whose
            // heldForShiftId equals second has that column set back to NULL.
            2 -> {
                // Every SQL branch below takes the same steps on this connection: prepare, bind,
                // step, read and close. The prepared statement never leaves the branch.
                val conn = connection as SQLiteConnection
                // Rows whose heldForShiftId is already NULL never satisfy heldForShiftId = ?, so
                // they are neither changed nor counted. If first is "", then accountId = '' and
                // accountId != '' cannot both hold, and no row changes.
                val stmt = conn.prepare("UPDATE checkpoint_outbox SET heldForShiftId = NULL WHERE accountId = ? AND accountId != '' AND heldForShiftId = ?")
                return try {
                    // Parameter positions are 1-based and follow the ? placeholders from left to
                    // right, so 1 is accountId and 2 is heldForShiftId here.
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    // An UPDATE produces no result rows, so step() only executes it. Its Boolean
                    // return value is ignored.
                    stmt.step()
                    // The result is the number of rows the UPDATE changed, read back from the same
                    // connection right after step. For example, three rows of account "a1" held
                    // for shift "s9" give 3, and a repeat call with the same arguments gives 0
                    // because those rows are now NULL.
                    getTotalChangedRows(conn)
                } finally {
                    // The finally block closes the statement whether binding, stepping or reading
                    // the count succeeded or threw, so the statement never outlives this call.
                    stmt.close()
                }
            }
            // Deletes a checkpoint outbox row by event id. Here first is the clientEventId and
            // second the account, which is the reverse of classId 2, where first is the account.
            3 -> {
                val conn = connection as SQLiteConnection
                // The account condition scopes the delete, so the same clientEventId stored under
                // another account is left alone.
                val stmt = conn.prepare("DELETE FROM checkpoint_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    stmt.step()
                    // The result is the deleted-row count. A 0 means nothing matched, for instance
                    // when the id is missing or belongs to another account.
                    getTotalChangedRows(conn)
                } finally {
                    stmt.close()
                }
            }
            // Counts checkpoint outbox rows of account first for local patrol second whose action
            // is anything except 'complete'.
            4 -> {
                val conn = connection as SQLiteConnection
                // This filter pairs with classId 6: this branch counts the non-'complete' rows of
                // a patrol, and classId 6 fetches its 'complete' row.
                val stmt = conn.prepare("SELECT COUNT(*) FROM checkpoint_outbox WHERE accountId = ? AND accountId != '' AND localPatrolId = ? AND action != 'complete'")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    // COUNT(*) always yields exactly one row, so step() is true and the 0 fallback
                    // only covers a result with no rows. The Long is narrowed to Int, so four
                    // matching scans return 4.
                    if (stmt.step()) stmt.getLong(0).toInt() else 0
                } finally {
                    stmt.close()
                }
            }
            // Re-queues one checkpoint outbox row: the row with clientEventId first under account
            // second goes back to PENDING with a clean error and retry state.
            5 -> {
                val conn = connection as SQLiteConnection
                // All three columns change in one statement, so a row is never left PENDING with
                // an old lastError or attempts count. For example, a row at attempts 5 with an
                // error message becomes attempts 0 and lastError NULL.
                val stmt = conn.prepare("UPDATE checkpoint_outbox SET syncState = 'PENDING', lastError = NULL, attempts = 0 WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    stmt.step()
                    // The result is the changed-row count, so a 0 means no row with that id exists
                    // for this account.
                    getTotalChangedRows(conn)
                } finally {
                    stmt.close()
                }
            }
            // Looks up the row whose action is 'complete' for account first and local patrol
            // second. It returns that row as a CheckpointOutboxEntity, or null when there is none.
            6 -> {
                val conn = connection as SQLiteConnection
                // LIMIT 1 caps the result at one row. With no ORDER BY, SQLite decides which
                // matching row comes first if several exist.
                val stmt = conn.prepare("SELECT * FROM checkpoint_outbox WHERE accountId = ? AND accountId != '' AND localPatrolId = ? AND action = 'complete' LIMIT 1")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    // Column positions are looked up by name once, before stepping, so the mapping
                    // keeps working whatever order SELECT * returns the columns in.
                    // getColumnIndexOrThrow throws when a named column is absent from the result.
                    val clientEventIdIndex = getColumnIndexOrThrow(stmt, "clientEventId")
                    val runIdIndex = getColumnIndexOrThrow(stmt, "runId")
                    val localPatrolIdIndex = getColumnIndexOrThrow(stmt, "localPatrolId")
                    val checkpointIdIndex = getColumnIndexOrThrow(stmt, "checkpointId")
                    val qrPayloadIndex = getColumnIndexOrThrow(stmt, "qrPayload")
                    val nfcUidIndex = getColumnIndexOrThrow(stmt, "nfcUid")
                    val latIndex = getColumnIndexOrThrow(stmt, "lat")
                    val lngIndex = getColumnIndexOrThrow(stmt, "lng")
                    val answersJsonIndex = getColumnIndexOrThrow(stmt, "answersJson")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val kindIndex = getColumnIndexOrThrow(stmt, "kind")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val syncStateIndex = getColumnIndexOrThrow(stmt, "syncState")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    val actionIndex = getColumnIndexOrThrow(stmt, "action")
                    val reasonIndex = getColumnIndexOrThrow(stmt, "reason")
                    val accuracyMIndex = getColumnIndexOrThrow(stmt, "accuracyM")
                    // fixRecordedAtEpochMs and heldForShiftId are looked up like every other
                    // column, so the table must contain all twenty named columns or this lookup
                    // throws before any row is read.
                    val fixRecordedAtEpochMsIndex = getColumnIndexOrThrow(stmt, "fixRecordedAtEpochMs")
                    val heldForShiftIdIndex = getColumnIndexOrThrow(stmt, "heldForShiftId")
                    // One step decides the result. True means a row is positioned and mapped into
                    // an entity, and false means no match, so the branch yields null.
                    if (stmt.step()) {
                        // Nullable properties are filled only after isNull confirms the column is
                        // not SQL NULL, so a NULL becomes Kotlin null. Properties such as
                        // clientEventId, kind, syncState and action are read directly and assumed
                        // non-null. attempts is read as a Long and narrowed to Int.
                        CheckpointOutboxEntity(
                            clientEventId = stmt.getText(clientEventIdIndex),
                            runId = if (stmt.isNull(runIdIndex)) null else stmt.getText(runIdIndex),
                            localPatrolId = stmt.getText(localPatrolIdIndex),
                            checkpointId = stmt.getText(checkpointIdIndex),
                            qrPayload = if (stmt.isNull(qrPayloadIndex)) null else stmt.getText(qrPayloadIndex),
                            nfcUid = if (stmt.isNull(nfcUidIndex)) null else stmt.getText(nfcUidIndex),
                            lat = if (stmt.isNull(latIndex)) null else stmt.getDouble(latIndex),
                            lng = if (stmt.isNull(lngIndex)) null else stmt.getDouble(lngIndex),
                            answersJson = if (stmt.isNull(answersJsonIndex)) null else stmt.getText(answersJsonIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            kind = stmt.getText(kindIndex),
                            accountId = stmt.getText(accountIdIndex),
                            syncState = stmt.getText(syncStateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                            action = stmt.getText(actionIndex),
                            reason = if (stmt.isNull(reasonIndex)) null else stmt.getText(reasonIndex),
                            accuracyM = if (stmt.isNull(accuracyMIndex)) null else stmt.getDouble(accuracyMIndex),
                            fixRecordedAtEpochMs = if (stmt.isNull(fixRecordedAtEpochMsIndex)) null else stmt.getLong(fixRecordedAtEpochMsIndex),
                            heldForShiftId = if (stmt.isNull(heldForShiftIdIndex)) null else stmt.getText(heldForShiftIdIndex),
                        )
                    } else {
                        // When no row matches, the branch returns null instead of throwing.
                        null
                    }
                } finally {
                    stmt.close()
                }
            }
            // Lists household edit outbox rows of account first and site second, oldest first.
            // When nothing matches, the result is an empty list, never null.
            7 -> {
                val conn = connection as SQLiteConnection
                // Sorting ascending on createdAtEpochMs returns the edits in the order they were
                // recorded. Rows with the same timestamp have no further sort key, so SQLite
                // decides their relative order.
                val stmt = conn.prepare("SELECT * FROM household_edit_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val clientIdIndex = getColumnIndexOrThrow(stmt, "clientId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val unitIdIndex = getColumnIndexOrThrow(stmt, "unitId")
                    val opIndex = getColumnIndexOrThrow(stmt, "op")
                    val itemRefIndex = getColumnIndexOrThrow(stmt, "itemRef")
                    val fieldsJsonIndex = getColumnIndexOrThrow(stmt, "fieldsJson")
                    val previousJsonIndex = getColumnIndexOrThrow(stmt, "previousJson")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val syncStateIndex = getColumnIndexOrThrow(stmt, "syncState")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    val serverItemIdIndex = getColumnIndexOrThrow(stmt, "serverItemId")
                    val confirmedAtEpochMsIndex = getColumnIndexOrThrow(stmt, "confirmedAtEpochMs")
                    // A fresh ArrayList is built on every call, so the caller gets its own list
                    // that later calls do not reuse.
                    val list = ArrayList<HouseholdEditEntity>()
                    // Each step moves to the next matching row, and the loop stops when step
                    // returns false. The list therefore holds every match in query order.
                    while (stmt.step()) {
                        // itemRef, fieldsJson, previousJson, lastError, serverItemId and
                        // confirmedAtEpochMs are nullable and go through isNull. The other columns
                        // are read as present values.
                        list.add(HouseholdEditEntity(
                            clientId = stmt.getText(clientIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            siteId = stmt.getText(siteIdIndex),
                            unitId = stmt.getText(unitIdIndex),
                            op = stmt.getText(opIndex),
                            itemRef = if (stmt.isNull(itemRefIndex)) null else stmt.getText(itemRefIndex),
                            fieldsJson = if (stmt.isNull(fieldsJsonIndex)) null else stmt.getText(fieldsJsonIndex),
                            previousJson = if (stmt.isNull(previousJsonIndex)) null else stmt.getText(previousJsonIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            syncState = stmt.getText(syncStateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                            serverItemId = if (stmt.isNull(serverItemIdIndex)) null else stmt.getText(serverItemIdIndex),
                            confirmedAtEpochMs = if (stmt.isNull(confirmedAtEpochMsIndex)) null else stmt.getLong(confirmedAtEpochMsIndex),
                        ))
                    }
                    // The list is the value of the try expression. The finally block closes the
                    // statement before the list is handed back.
                    list
                } finally {
                    stmt.close()
                }
            }
            // Deletes the household edits of account first for unit second that are in ATTENTION
            // state. Edits in any other sync state are kept.
            8 -> {
                val conn = connection as SQLiteConnection
                // This filter has no accountId != '' clause, so an empty first matches rows stored
                // with an empty accountId.
                val stmt = conn.prepare("DELETE FROM household_edit_outbox WHERE accountId = ? AND unitId = ? AND syncState = 'ATTENTION'")
                try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    stmt.step()
                } finally {
                    stmt.close()
                }
                // The branch returns Unit and not a count, so the caller learns nothing about how
                // many edits were removed.
                return Unit
            }
            // Deletes the incident outbox row with clientEventId first under account second and
            // returns the number of rows deleted.
            9 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("DELETE FROM incident_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    stmt.step()
                    getTotalChangedRows(conn)
                } finally {
                    stmt.close()
                }
            }
            // Counts incident outbox rows with clientEventId first under account second. A 0 means
            // no such event exists for this account.
            10 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("SELECT COUNT(*) FROM incident_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    // As with the other counts, COUNT(*) returns one row, so this reads that row's
                    // single Long and narrows it to Int.
                    if (stmt.step()) stmt.getLong(0).toInt() else 0
                } finally {
                    stmt.close()
                }
            }
            // Same count as classId 10, restricted to rows in ATTENTION. For example, an existing
            // row in PENDING gives 1 from classId 10 and 0 from this branch.
            11 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("SELECT COUNT(*) FROM incident_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != '' AND syncState = 'ATTENTION'")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    if (stmt.step()) stmt.getLong(0).toInt() else 0
                } finally {
                    stmt.close()
                }
            }
            // Moves an incident outbox row to ATTENTION, records an error text and counts one more
            // attempt.
            12 -> {
                val conn = connection as SQLiteConnection
                // attempts = attempts + 1 is evaluated per row inside SQLite, so a row at attempts
                // 2 ends at 3. The WHERE clause matches on clientEventId alone, with no account
                // condition.
                val stmt = conn.prepare("UPDATE incident_outbox SET syncState = ?, attempts = attempts + 1, lastError = ? WHERE clientEventId = ?")
                return try {
                    // Three parameters are bound here: 1 is the fixed text "ATTENTION", 2 is first
                    // (the lastError text) and 3 is second (the clientEventId). Unlike the other
                    // branches, first and second do not sit at positions 1 and 2.
                    stmt.bindText(1, "ATTENTION")
                    stmt.bindText(2, first)
                    stmt.bindText(3, second)
                    stmt.step()
                    // The result is the changed-row count, so 0 means no row carries that
                    // clientEventId.
                    getTotalChangedRows(conn)
                } finally {
                    stmt.close()
                }
            }
            // Lists logbook event outbox rows of account first and site second in ascending
            // createdAtEpochMs order, or an empty list when none match.
            13 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("SELECT * FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val clientEventIdIndex = getColumnIndexOrThrow(stmt, "clientEventId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val dutySessionIdIndex = getColumnIndexOrThrow(stmt, "dutySessionId")
                    val entryTypeIndex = getColumnIndexOrThrow(stmt, "entryType")
                    val titleIndex = getColumnIndexOrThrow(stmt, "title")
                    val bodyIndex = getColumnIndexOrThrow(stmt, "body")
                    val capturedAtIndex = getColumnIndexOrThrow(stmt, "capturedAt")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val photoPathIndex = getColumnIndexOrThrow(stmt, "photoPath")
                    val photoSha256Index = getColumnIndexOrThrow(stmt, "photoSha256")
                    val photoSizeBytesIndex = getColumnIndexOrThrow(stmt, "photoSizeBytes")
                    val clientMediaIdIndex = getColumnIndexOrThrow(stmt, "clientMediaId")
                    val mediaIdIndex = getColumnIndexOrThrow(stmt, "mediaId")
                    val serverEntryIdIndex = getColumnIndexOrThrow(stmt, "serverEntryId")
                    val syncStateIndex = getColumnIndexOrThrow(stmt, "syncState")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    // heldForShiftId here is the same kind of shift hold that classId 2 clears on
                    // the checkpoint outbox, and it is read as nullable text.
                    val heldForShiftIdIndex = getColumnIndexOrThrow(stmt, "heldForShiftId")
                    val morePhotosIndex = getColumnIndexOrThrow(stmt, "morePhotos")
                    val list = ArrayList<LogbookEventEntity>()
                    while (stmt.step()) {
                        // photoPath, photoSha256, photoSizeBytes, clientMediaId and mediaId are
                        // each nullable on their own, so a row can carry some photo fields and
                        // lack others. morePhotos, title, body and capturedAt are read as non-null
                        // text.
                        list.add(LogbookEventEntity(
                            clientEventId = stmt.getText(clientEventIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            siteId = stmt.getText(siteIdIndex),
                            dutySessionId = if (stmt.isNull(dutySessionIdIndex)) null else stmt.getText(dutySessionIdIndex),
                            entryType = stmt.getText(entryTypeIndex),
                            title = stmt.getText(titleIndex),
                            body = stmt.getText(bodyIndex),
                            capturedAt = stmt.getText(capturedAtIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            photoPath = if (stmt.isNull(photoPathIndex)) null else stmt.getText(photoPathIndex),
                            photoSha256 = if (stmt.isNull(photoSha256Index)) null else stmt.getText(photoSha256Index),
                            photoSizeBytes = if (stmt.isNull(photoSizeBytesIndex)) null else stmt.getLong(photoSizeBytesIndex),
                            clientMediaId = if (stmt.isNull(clientMediaIdIndex)) null else stmt.getText(clientMediaIdIndex),
                            mediaId = if (stmt.isNull(mediaIdIndex)) null else stmt.getText(mediaIdIndex),
                            serverEntryId = if (stmt.isNull(serverEntryIdIndex)) null else stmt.getText(serverEntryIdIndex),
                            syncState = stmt.getText(syncStateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                            heldForShiftId = if (stmt.isNull(heldForShiftIdIndex)) null else stmt.getText(heldForShiftIdIndex),
                            morePhotos = stmt.getText(morePhotosIndex),
                        ))
                    }
                    list
                } finally {
                    stmt.close()
                }
            }
            // Runs the same query and the same row mapping as classId 13, so for unchanged data
            // both selectors return the same rows in the same order.
            14 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("SELECT * FROM logbook_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val clientEventIdIndex = getColumnIndexOrThrow(stmt, "clientEventId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val dutySessionIdIndex = getColumnIndexOrThrow(stmt, "dutySessionId")
                    val entryTypeIndex = getColumnIndexOrThrow(stmt, "entryType")
                    val titleIndex = getColumnIndexOrThrow(stmt, "title")
                    val bodyIndex = getColumnIndexOrThrow(stmt, "body")
                    val capturedAtIndex = getColumnIndexOrThrow(stmt, "capturedAt")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val photoPathIndex = getColumnIndexOrThrow(stmt, "photoPath")
                    val photoSha256Index = getColumnIndexOrThrow(stmt, "photoSha256")
                    val photoSizeBytesIndex = getColumnIndexOrThrow(stmt, "photoSizeBytes")
                    val clientMediaIdIndex = getColumnIndexOrThrow(stmt, "clientMediaId")
                    val mediaIdIndex = getColumnIndexOrThrow(stmt, "mediaId")
                    val serverEntryIdIndex = getColumnIndexOrThrow(stmt, "serverEntryId")
                    val syncStateIndex = getColumnIndexOrThrow(stmt, "syncState")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    val heldForShiftIdIndex = getColumnIndexOrThrow(stmt, "heldForShiftId")
                    val morePhotosIndex = getColumnIndexOrThrow(stmt, "morePhotos")
                    val list = ArrayList<LogbookEventEntity>()
                    while (stmt.step()) {
                        // The mapping matches classId 13 field for field. A column added to
                        // logbook_event_outbox that has to reach LogbookEventEntity needs the same
                        // change in both branches.
                        list.add(LogbookEventEntity(
                            clientEventId = stmt.getText(clientEventIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            siteId = stmt.getText(siteIdIndex),
                            dutySessionId = if (stmt.isNull(dutySessionIdIndex)) null else stmt.getText(dutySessionIdIndex),
                            entryType = stmt.getText(entryTypeIndex),
                            title = stmt.getText(titleIndex),
                            body = stmt.getText(bodyIndex),
                            capturedAt = stmt.getText(capturedAtIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            photoPath = if (stmt.isNull(photoPathIndex)) null else stmt.getText(photoPathIndex),
                            photoSha256 = if (stmt.isNull(photoSha256Index)) null else stmt.getText(photoSha256Index),
                            photoSizeBytes = if (stmt.isNull(photoSizeBytesIndex)) null else stmt.getLong(photoSizeBytesIndex),
                            clientMediaId = if (stmt.isNull(clientMediaIdIndex)) null else stmt.getText(clientMediaIdIndex),
                            mediaId = if (stmt.isNull(mediaIdIndex)) null else stmt.getText(mediaIdIndex),
                            serverEntryId = if (stmt.isNull(serverEntryIdIndex)) null else stmt.getText(serverEntryIdIndex),
                            syncState = stmt.getText(syncStateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                            heldForShiftId = if (stmt.isNull(heldForShiftIdIndex)) null else stmt.getText(heldForShiftIdIndex),
                            morePhotos = stmt.getText(morePhotosIndex),
                        ))
                    }
                    list
                } finally {
                    stmt.close()
                }
            }
            // Lists media outbox rows of account first that are tied to incident client event
            // second. The query has no ORDER BY, so SQLite decides the list order.
            15 -> {
                val conn = connection as SQLiteConnection
                // incidentClientEventId = ? never matches a NULL column, so media rows not tied to
                // an incident never appear here, even though the entity allows that field to be
                // null.
                val stmt = conn.prepare("SELECT * FROM media_outbox WHERE accountId = ? AND incidentClientEventId = ?")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val clientMediaIdIndex = getColumnIndexOrThrow(stmt, "clientMediaId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val incidentClientEventIdIndex = getColumnIndexOrThrow(stmt, "incidentClientEventId")
                    val isSosIndex = getColumnIndexOrThrow(stmt, "isSos")
                    val localFilePathIndex = getColumnIndexOrThrow(stmt, "localFilePath")
                    val capturedAtEpochMsIndex = getColumnIndexOrThrow(stmt, "capturedAtEpochMs")
                    val sha256Index = getColumnIndexOrThrow(stmt, "sha256")
                    val sizeBytesIndex = getColumnIndexOrThrow(stmt, "sizeBytes")
                    val mimeTypeIndex = getColumnIndexOrThrow(stmt, "mimeType")
                    val stateIndex = getColumnIndexOrThrow(stmt, "state")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val mediaIdIndex = getColumnIndexOrThrow(stmt, "mediaId")
                    val uploadUrlIndex = getColumnIndexOrThrow(stmt, "uploadUrl")
                    val uploadUrlExpiresAtEpochMsIndex = getColumnIndexOrThrow(stmt, "uploadUrlExpiresAtEpochMs")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val linkPathIndex = getColumnIndexOrThrow(stmt, "linkPath")
                    val list = ArrayList<MediaOutboxEntity>()
                    while (stmt.step()) {
                        // isSos is stored as an integer and becomes true for any non-zero value,
                        // so 1 maps to true and 0 to false. uploadUrl, uploadUrlExpiresAtEpochMs,
                        // mediaId, lastError and linkPath are nullable, while siteId, sha256 and
                        // mimeType are read as present.
                        list.add(MediaOutboxEntity(
                            clientMediaId = stmt.getText(clientMediaIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            incidentClientEventId = if (stmt.isNull(incidentClientEventIdIndex)) null else stmt.getText(incidentClientEventIdIndex),
                            isSos = stmt.getLong(isSosIndex).toInt() != 0,
                            localFilePath = stmt.getText(localFilePathIndex),
                            capturedAtEpochMs = stmt.getLong(capturedAtEpochMsIndex),
                            sha256 = stmt.getText(sha256Index),
                            sizeBytes = stmt.getLong(sizeBytesIndex),
                            mimeType = stmt.getText(mimeTypeIndex),
                            state = stmt.getText(stateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            mediaId = if (stmt.isNull(mediaIdIndex)) null else stmt.getText(mediaIdIndex),
                            uploadUrl = if (stmt.isNull(uploadUrlIndex)) null else stmt.getText(uploadUrlIndex),
                            uploadUrlExpiresAtEpochMs = if (stmt.isNull(uploadUrlExpiresAtEpochMsIndex)) null else stmt.getLong(uploadUrlExpiresAtEpochMsIndex),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            siteId = stmt.getText(siteIdIndex),
                            linkPath = if (stmt.isNull(linkPathIndex)) null else stmt.getText(linkPathIndex),
                        ))
                    }
                    list
                } finally {
                    stmt.close()
                }
            }
            // Deletes the media rows of account first for incident second unless their state is
            // 'linked'.
            16 -> {
                val conn = connection as SQLiteConnection
                // state != 'linked' keeps linked media in place. For example, with one 'linked'
                // row and two rows in other states, only the 'linked' row remains. Like classId 8,
                // this filter has no accountId != '' clause.
                val stmt = conn.prepare("DELETE FROM media_outbox WHERE accountId = ? AND incidentClientEventId = ? AND state != 'linked'")
                try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    stmt.step()
                } finally {
                    stmt.close()
                }
                // Returns Unit, so the caller is not told how many media rows were removed.
                return Unit
            }
            // Lists parcel event outbox rows of account first and site second, oldest
            // createdAtEpochMs first, or an empty list when none match.
            17 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("SELECT * FROM parcel_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val clientEventIdIndex = getColumnIndexOrThrow(stmt, "clientEventId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val kindIndex = getColumnIndexOrThrow(stmt, "kind")
                    val parcelLocalIdIndex = getColumnIndexOrThrow(stmt, "parcelLocalId")
                    val serverParcelIdIndex = getColumnIndexOrThrow(stmt, "serverParcelId")
                    val unitIdIndex = getColumnIndexOrThrow(stmt, "unitId")
                    val unitLabelIndex = getColumnIndexOrThrow(stmt, "unitLabel")
                    val carrierIndex = getColumnIndexOrThrow(stmt, "carrier")
                    val trackingIndex = getColumnIndexOrThrow(stmt, "tracking")
                    val collectorNameIndex = getColumnIndexOrThrow(stmt, "collectorName")
                    val collectorRutIndex = getColumnIndexOrThrow(stmt, "collectorRut")
                    val collectorNoteIndex = getColumnIndexOrThrow(stmt, "collectorNote")
                    val courierNameIndex = getColumnIndexOrThrow(stmt, "courierName")
                    val courierRutIndex = getColumnIndexOrThrow(stmt, "courierRut")
                    val courierCompanyIndex = getColumnIndexOrThrow(stmt, "courierCompany")
                    val courierCompanyOtherIndex = getColumnIndexOrThrow(stmt, "courierCompanyOther")
                    val courierIdMethodIndex = getColumnIndexOrThrow(stmt, "courierIdMethod")
                    val courierRefusedIndex = getColumnIndexOrThrow(stmt, "courierRefused")
                    val labelRecipientNameIndex = getColumnIndexOrThrow(stmt, "labelRecipientName")
                    val matchedPersonIdIndex = getColumnIndexOrThrow(stmt, "matchedPersonId")
                    val capturedAtIndex = getColumnIndexOrThrow(stmt, "capturedAt")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val syncStateIndex = getColumnIndexOrThrow(stmt, "syncState")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    val list = ArrayList<ParcelEventEntity>()
                    while (stmt.step()) {
                        // courierRefused is an integer flag that maps to true when non-zero. kind,
                        // parcelLocalId, unitId, carrier and capturedAt are read as non-null, and
                        // the courier, collector and recipient detail columns are each nullable.
                        list.add(ParcelEventEntity(
                            clientEventId = stmt.getText(clientEventIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            siteId = stmt.getText(siteIdIndex),
                            kind = stmt.getText(kindIndex),
                            parcelLocalId = stmt.getText(parcelLocalIdIndex),
                            serverParcelId = if (stmt.isNull(serverParcelIdIndex)) null else stmt.getText(serverParcelIdIndex),
                            unitId = stmt.getText(unitIdIndex),
                            unitLabel = if (stmt.isNull(unitLabelIndex)) null else stmt.getText(unitLabelIndex),
                            carrier = stmt.getText(carrierIndex),
                            tracking = if (stmt.isNull(trackingIndex)) null else stmt.getText(trackingIndex),
                            collectorName = if (stmt.isNull(collectorNameIndex)) null else stmt.getText(collectorNameIndex),
                            collectorRut = if (stmt.isNull(collectorRutIndex)) null else stmt.getText(collectorRutIndex),
                            collectorNote = if (stmt.isNull(collectorNoteIndex)) null else stmt.getText(collectorNoteIndex),
                            courierName = if (stmt.isNull(courierNameIndex)) null else stmt.getText(courierNameIndex),
                            courierRut = if (stmt.isNull(courierRutIndex)) null else stmt.getText(courierRutIndex),
                            courierCompany = if (stmt.isNull(courierCompanyIndex)) null else stmt.getText(courierCompanyIndex),
                            courierCompanyOther = if (stmt.isNull(courierCompanyOtherIndex)) null else stmt.getText(courierCompanyOtherIndex),
                            courierIdMethod = if (stmt.isNull(courierIdMethodIndex)) null else stmt.getText(courierIdMethodIndex),
                            courierRefused = stmt.getLong(courierRefusedIndex).toInt() != 0,
                            labelRecipientName = if (stmt.isNull(labelRecipientNameIndex)) null else stmt.getText(labelRecipientNameIndex),
                            matchedPersonId = if (stmt.isNull(matchedPersonIdIndex)) null else stmt.getText(matchedPersonIdIndex),
                            capturedAt = stmt.getText(capturedAtIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            syncState = stmt.getText(syncStateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                        ))
                    }
                    list
                } finally {
                    stmt.close()
                }
            }
            // Runs the same query and mapping as classId 17, so for unchanged data both selectors
            // return the same parcel rows.
            18 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("SELECT * FROM parcel_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val clientEventIdIndex = getColumnIndexOrThrow(stmt, "clientEventId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val kindIndex = getColumnIndexOrThrow(stmt, "kind")
                    val parcelLocalIdIndex = getColumnIndexOrThrow(stmt, "parcelLocalId")
                    val serverParcelIdIndex = getColumnIndexOrThrow(stmt, "serverParcelId")
                    val unitIdIndex = getColumnIndexOrThrow(stmt, "unitId")
                    val unitLabelIndex = getColumnIndexOrThrow(stmt, "unitLabel")
                    val carrierIndex = getColumnIndexOrThrow(stmt, "carrier")
                    val trackingIndex = getColumnIndexOrThrow(stmt, "tracking")
                    val collectorNameIndex = getColumnIndexOrThrow(stmt, "collectorName")
                    val collectorRutIndex = getColumnIndexOrThrow(stmt, "collectorRut")
                    val collectorNoteIndex = getColumnIndexOrThrow(stmt, "collectorNote")
                    val courierNameIndex = getColumnIndexOrThrow(stmt, "courierName")
                    val courierRutIndex = getColumnIndexOrThrow(stmt, "courierRut")
                    val courierCompanyIndex = getColumnIndexOrThrow(stmt, "courierCompany")
                    val courierCompanyOtherIndex = getColumnIndexOrThrow(stmt, "courierCompanyOther")
                    val courierIdMethodIndex = getColumnIndexOrThrow(stmt, "courierIdMethod")
                    val courierRefusedIndex = getColumnIndexOrThrow(stmt, "courierRefused")
                    val labelRecipientNameIndex = getColumnIndexOrThrow(stmt, "labelRecipientName")
                    val matchedPersonIdIndex = getColumnIndexOrThrow(stmt, "matchedPersonId")
                    val capturedAtIndex = getColumnIndexOrThrow(stmt, "capturedAt")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val syncStateIndex = getColumnIndexOrThrow(stmt, "syncState")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    val list = ArrayList<ParcelEventEntity>()
                    while (stmt.step()) {
                        list.add(ParcelEventEntity(
                            clientEventId = stmt.getText(clientEventIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            siteId = stmt.getText(siteIdIndex),
                            kind = stmt.getText(kindIndex),
                            parcelLocalId = stmt.getText(parcelLocalIdIndex),
                            serverParcelId = if (stmt.isNull(serverParcelIdIndex)) null else stmt.getText(serverParcelIdIndex),
                            unitId = stmt.getText(unitIdIndex),
                            unitLabel = if (stmt.isNull(unitLabelIndex)) null else stmt.getText(unitLabelIndex),
                            carrier = stmt.getText(carrierIndex),
                            tracking = if (stmt.isNull(trackingIndex)) null else stmt.getText(trackingIndex),
                            collectorName = if (stmt.isNull(collectorNameIndex)) null else stmt.getText(collectorNameIndex),
                            collectorRut = if (stmt.isNull(collectorRutIndex)) null else stmt.getText(collectorRutIndex),
                            collectorNote = if (stmt.isNull(collectorNoteIndex)) null else stmt.getText(collectorNoteIndex),
                            courierName = if (stmt.isNull(courierNameIndex)) null else stmt.getText(courierNameIndex),
                            courierRut = if (stmt.isNull(courierRutIndex)) null else stmt.getText(courierRutIndex),
                            courierCompany = if (stmt.isNull(courierCompanyIndex)) null else stmt.getText(courierCompanyIndex),
                            courierCompanyOther = if (stmt.isNull(courierCompanyOtherIndex)) null else stmt.getText(courierCompanyOtherIndex),
                            courierIdMethod = if (stmt.isNull(courierIdMethodIndex)) null else stmt.getText(courierIdMethodIndex),
                            courierRefused = stmt.getLong(courierRefusedIndex).toInt() != 0,
                            labelRecipientName = if (stmt.isNull(labelRecipientNameIndex)) null else stmt.getText(labelRecipientNameIndex),
                            matchedPersonId = if (stmt.isNull(matchedPersonIdIndex)) null else stmt.getText(matchedPersonIdIndex),
                            capturedAt = stmt.getText(capturedAtIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            syncState = stmt.getText(syncStateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                        ))
                    }
                    list
                } finally {
                    stmt.close()
                }
            }
            // Lists porter event outbox rows of account first and site second, oldest
            // createdAtEpochMs first, or an empty list when none match.
            19 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("SELECT * FROM porter_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val clientEventIdIndex = getColumnIndexOrThrow(stmt, "clientEventId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val kindIndex = getColumnIndexOrThrow(stmt, "kind")
                    val visitLocalIdIndex = getColumnIndexOrThrow(stmt, "visitLocalId")
                    val serverVisitIdIndex = getColumnIndexOrThrow(stmt, "serverVisitId")
                    val personTypeIndex = getColumnIndexOrThrow(stmt, "personType")
                    val docTypeIndex = getColumnIndexOrThrow(stmt, "docType")
                    val docNumberIndex = getColumnIndexOrThrow(stmt, "docNumber")
                    val nameIndex = getColumnIndexOrThrow(stmt, "name")
                    val unitIdIndex = getColumnIndexOrThrow(stmt, "unitId")
                    val unitLabelIndex = getColumnIndexOrThrow(stmt, "unitLabel")
                    val blockedEntryIdIndex = getColumnIndexOrThrow(stmt, "blockedEntryId")
                    val blockedNoteIndex = getColumnIndexOrThrow(stmt, "blockedNote")
                    val capturedAtIndex = getColumnIndexOrThrow(stmt, "capturedAt")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val syncStateIndex = getColumnIndexOrThrow(stmt, "syncState")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    val plateIndex = getColumnIndexOrThrow(stmt, "plate")
                    val outcomeIndex = getColumnIndexOrThrow(stmt, "outcome")
                    val rejectReasonIndex = getColumnIndexOrThrow(stmt, "rejectReason")
                    val invitationIdIndex = getColumnIndexOrThrow(stmt, "invitationId")
                    val accessPointIdIndex = getColumnIndexOrThrow(stmt, "accessPointId")
                    val visitKindIndex = getColumnIndexOrThrow(stmt, "visitKind")
                    val companyIndex = getColumnIndexOrThrow(stmt, "company")
                    val authorizedByIndex = getColumnIndexOrThrow(stmt, "authorizedBy")
                    val authorizedUnitIdIndex = getColumnIndexOrThrow(stmt, "authorizedUnitId")
                    val authorizedResidentIdIndex = getColumnIndexOrThrow(stmt, "authorizedResidentId")
                    val authorizedMethodIndex = getColumnIndexOrThrow(stmt, "authorizedMethod")
                    val destinationAreaIndex = getColumnIndexOrThrow(stmt, "destinationArea")
                    val noteIndex = getColumnIndexOrThrow(stmt, "note")
                    // stayMinutes, stayAllDay and parkingSpace are integer columns. The mapping
                    // below turns stayAllDay into a Boolean and narrows the other two to nullable
                    // Int.
                    val stayMinutesIndex = getColumnIndexOrThrow(stmt, "stayMinutes")
                    val stayAllDayIndex = getColumnIndexOrThrow(stmt, "stayAllDay")
                    val parkingSpaceIndex = getColumnIndexOrThrow(stmt, "parkingSpace")
                    val list = ArrayList<PorterEventEntity>()
                    while (stmt.step()) {
                        // stayMinutes and parkingSpace become null when their column is NULL and
                        // are otherwise narrowed from Long to Int. stayAllDay is true for any
                        // non-zero value. unitId is nullable here, unlike the parcel and household
                        // tables, while outcome, visitKind, personType, docType, docNumber and
                        // name are read as present.
                        list.add(PorterEventEntity(
                            clientEventId = stmt.getText(clientEventIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            siteId = stmt.getText(siteIdIndex),
                            kind = stmt.getText(kindIndex),
                            visitLocalId = stmt.getText(visitLocalIdIndex),
                            serverVisitId = if (stmt.isNull(serverVisitIdIndex)) null else stmt.getText(serverVisitIdIndex),
                            personType = stmt.getText(personTypeIndex),
                            docType = stmt.getText(docTypeIndex),
                            docNumber = stmt.getText(docNumberIndex),
                            name = stmt.getText(nameIndex),
                            unitId = if (stmt.isNull(unitIdIndex)) null else stmt.getText(unitIdIndex),
                            unitLabel = if (stmt.isNull(unitLabelIndex)) null else stmt.getText(unitLabelIndex),
                            blockedEntryId = if (stmt.isNull(blockedEntryIdIndex)) null else stmt.getText(blockedEntryIdIndex),
                            blockedNote = if (stmt.isNull(blockedNoteIndex)) null else stmt.getText(blockedNoteIndex),
                            capturedAt = stmt.getText(capturedAtIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            syncState = stmt.getText(syncStateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                            plate = if (stmt.isNull(plateIndex)) null else stmt.getText(plateIndex),
                            outcome = stmt.getText(outcomeIndex),
                            rejectReason = if (stmt.isNull(rejectReasonIndex)) null else stmt.getText(rejectReasonIndex),
                            invitationId = if (stmt.isNull(invitationIdIndex)) null else stmt.getText(invitationIdIndex),
                            accessPointId = if (stmt.isNull(accessPointIdIndex)) null else stmt.getText(accessPointIdIndex),
                            visitKind = stmt.getText(visitKindIndex),
                            company = if (stmt.isNull(companyIndex)) null else stmt.getText(companyIndex),
                            authorizedBy = if (stmt.isNull(authorizedByIndex)) null else stmt.getText(authorizedByIndex),
                            authorizedUnitId = if (stmt.isNull(authorizedUnitIdIndex)) null else stmt.getText(authorizedUnitIdIndex),
                            authorizedResidentId = if (stmt.isNull(authorizedResidentIdIndex)) null else stmt.getText(authorizedResidentIdIndex),
                            authorizedMethod = if (stmt.isNull(authorizedMethodIndex)) null else stmt.getText(authorizedMethodIndex),
                            destinationArea = if (stmt.isNull(destinationAreaIndex)) null else stmt.getText(destinationAreaIndex),
                            note = if (stmt.isNull(noteIndex)) null else stmt.getText(noteIndex),
                            stayMinutes = if (stmt.isNull(stayMinutesIndex)) null else stmt.getLong(stayMinutesIndex).toInt(),
                            stayAllDay = stmt.getLong(stayAllDayIndex).toInt() != 0,
                            parkingSpace = if (stmt.isNull(parkingSpaceIndex)) null else stmt.getLong(parkingSpaceIndex).toInt(),
                        ))
                    }
                    list
                } finally {
                    stmt.close()
                }
            }
            // Runs the same query and mapping as classId 19, so for unchanged data both selectors
            // return the same porter rows.
            20 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("SELECT * FROM porter_event_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val clientEventIdIndex = getColumnIndexOrThrow(stmt, "clientEventId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val kindIndex = getColumnIndexOrThrow(stmt, "kind")
                    val visitLocalIdIndex = getColumnIndexOrThrow(stmt, "visitLocalId")
                    val serverVisitIdIndex = getColumnIndexOrThrow(stmt, "serverVisitId")
                    val personTypeIndex = getColumnIndexOrThrow(stmt, "personType")
                    val docTypeIndex = getColumnIndexOrThrow(stmt, "docType")
                    val docNumberIndex = getColumnIndexOrThrow(stmt, "docNumber")
                    val nameIndex = getColumnIndexOrThrow(stmt, "name")
                    val unitIdIndex = getColumnIndexOrThrow(stmt, "unitId")
                    val unitLabelIndex = getColumnIndexOrThrow(stmt, "unitLabel")
                    val blockedEntryIdIndex = getColumnIndexOrThrow(stmt, "blockedEntryId")
                    val blockedNoteIndex = getColumnIndexOrThrow(stmt, "blockedNote")
                    val capturedAtIndex = getColumnIndexOrThrow(stmt, "capturedAt")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val syncStateIndex = getColumnIndexOrThrow(stmt, "syncState")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    val plateIndex = getColumnIndexOrThrow(stmt, "plate")
                    val outcomeIndex = getColumnIndexOrThrow(stmt, "outcome")
                    val rejectReasonIndex = getColumnIndexOrThrow(stmt, "rejectReason")
                    val invitationIdIndex = getColumnIndexOrThrow(stmt, "invitationId")
                    val accessPointIdIndex = getColumnIndexOrThrow(stmt, "accessPointId")
                    val visitKindIndex = getColumnIndexOrThrow(stmt, "visitKind")
                    val companyIndex = getColumnIndexOrThrow(stmt, "company")
                    val authorizedByIndex = getColumnIndexOrThrow(stmt, "authorizedBy")
                    val authorizedUnitIdIndex = getColumnIndexOrThrow(stmt, "authorizedUnitId")
                    val authorizedResidentIdIndex = getColumnIndexOrThrow(stmt, "authorizedResidentId")
                    val authorizedMethodIndex = getColumnIndexOrThrow(stmt, "authorizedMethod")
                    val destinationAreaIndex = getColumnIndexOrThrow(stmt, "destinationArea")
                    val noteIndex = getColumnIndexOrThrow(stmt, "note")
                    val stayMinutesIndex = getColumnIndexOrThrow(stmt, "stayMinutes")
                    val stayAllDayIndex = getColumnIndexOrThrow(stmt, "stayAllDay")
                    val parkingSpaceIndex = getColumnIndexOrThrow(stmt, "parkingSpace")
                    val list = ArrayList<PorterEventEntity>()
                    while (stmt.step()) {
                        list.add(PorterEventEntity(
                            clientEventId = stmt.getText(clientEventIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            siteId = stmt.getText(siteIdIndex),
                            kind = stmt.getText(kindIndex),
                            visitLocalId = stmt.getText(visitLocalIdIndex),
                            serverVisitId = if (stmt.isNull(serverVisitIdIndex)) null else stmt.getText(serverVisitIdIndex),
                            personType = stmt.getText(personTypeIndex),
                            docType = stmt.getText(docTypeIndex),
                            docNumber = stmt.getText(docNumberIndex),
                            name = stmt.getText(nameIndex),
                            unitId = if (stmt.isNull(unitIdIndex)) null else stmt.getText(unitIdIndex),
                            unitLabel = if (stmt.isNull(unitLabelIndex)) null else stmt.getText(unitLabelIndex),
                            blockedEntryId = if (stmt.isNull(blockedEntryIdIndex)) null else stmt.getText(blockedEntryIdIndex),
                            blockedNote = if (stmt.isNull(blockedNoteIndex)) null else stmt.getText(blockedNoteIndex),
                            capturedAt = stmt.getText(capturedAtIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            syncState = stmt.getText(syncStateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                            plate = if (stmt.isNull(plateIndex)) null else stmt.getText(plateIndex),
                            outcome = stmt.getText(outcomeIndex),
                            rejectReason = if (stmt.isNull(rejectReasonIndex)) null else stmt.getText(rejectReasonIndex),
                            invitationId = if (stmt.isNull(invitationIdIndex)) null else stmt.getText(invitationIdIndex),
                            accessPointId = if (stmt.isNull(accessPointIdIndex)) null else stmt.getText(accessPointIdIndex),
                            visitKind = stmt.getText(visitKindIndex),
                            company = if (stmt.isNull(companyIndex)) null else stmt.getText(companyIndex),
                            authorizedBy = if (stmt.isNull(authorizedByIndex)) null else stmt.getText(authorizedByIndex),
                            authorizedUnitId = if (stmt.isNull(authorizedUnitIdIndex)) null else stmt.getText(authorizedUnitIdIndex),
                            authorizedResidentId = if (stmt.isNull(authorizedResidentIdIndex)) null else stmt.getText(authorizedResidentIdIndex),
                            authorizedMethod = if (stmt.isNull(authorizedMethodIndex)) null else stmt.getText(authorizedMethodIndex),
                            destinationArea = if (stmt.isNull(destinationAreaIndex)) null else stmt.getText(destinationAreaIndex),
                            note = if (stmt.isNull(noteIndex)) null else stmt.getText(noteIndex),
                            stayMinutes = if (stmt.isNull(stayMinutesIndex)) null else stmt.getLong(stayMinutesIndex).toInt(),
                            stayAllDay = stmt.getLong(stayAllDayIndex).toInt() != 0,
                            parkingSpace = if (stmt.isNull(parkingSpaceIndex)) null else stmt.getLong(parkingSpaceIndex).toInt(),
                        ))
                    }
                    list
                } finally {
                    stmt.close()
                }
            }
            // Deletes porter event first of account second only when it is still LOCAL with no
            // send attempts made, or when it is in ATTENTION.
            21 -> {
                val conn = connection as SQLiteConnection
                // Worked cases for the state check: LOCAL with attempts 0 is deleted and the
                // result is 1, and LOCAL with attempts 1 is kept and the result is 0. ATTENTION is
                // deleted whatever its attempts, and any other syncState is kept.
                val stmt = conn.prepare("DELETE FROM porter_event_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != '' AND ((syncState = 'LOCAL' AND attempts = 0) OR syncState = 'ATTENTION')")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    stmt.step()
                    // A result of 0 covers a missing row, a row under another account and a row
                    // whose state blocks the delete alike, so this value alone does not tell them
                    // apart.
                    getTotalChangedRows(conn)
                } finally {
                    stmt.close()
                }
            }
            // Deletes porter event first of account second whatever its sync state, and returns
            // Unit and not a count.
            22 -> {
                val conn = connection as SQLiteConnection
                // Unlike classId 21, there is no syncState or attempts condition, so a row that
                // has already been sent or is being sent is removed as well.
                val stmt = conn.prepare("DELETE FROM porter_event_outbox WHERE clientEventId = ? AND accountId = ? AND accountId != ''")
                try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    stmt.step()
                } finally {
                    stmt.close()
                }
                return Unit
            }
            // Moves porter event first to SENDING, but only if its syncState currently equals
            // second.
            23 -> {
                val conn = connection as SQLiteConnection
                // The state check and the write are one UPDATE, so the row moves only when it is
                // still in the expected state at that moment. For example, with second = "LOCAL" a
                // LOCAL row moves and the call returns 1, and a row already in SENDING stays put
                // and the call returns 0. There is no account condition.
                val stmt = conn.prepare("UPDATE porter_event_outbox SET syncState = 'SENDING' WHERE clientEventId = ? AND syncState = ?")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    stmt.step()
                    // The changed-row count tells whether the row moved: 0 means its state did not
                    // match second or the id does not exist.
                    getTotalChangedRows(conn)
                } finally {
                    stmt.close()
                }
            }
            // Lists resident request outbox rows of account first and site second, oldest
            // createdAtEpochMs first, or an empty list when none match.
            24 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("SELECT * FROM resident_request_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val clientEventIdIndex = getColumnIndexOrThrow(stmt, "clientEventId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val unitIdIndex = getColumnIndexOrThrow(stmt, "unitId")
                    val unitLabelIndex = getColumnIndexOrThrow(stmt, "unitLabel")
                    val displayNameIndex = getColumnIndexOrThrow(stmt, "displayName")
                    val emailIndex = getColumnIndexOrThrow(stmt, "email")
                    val capturedAtIndex = getColumnIndexOrThrow(stmt, "capturedAt")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val serverRequestIdIndex = getColumnIndexOrThrow(stmt, "serverRequestId")
                    val decisionIndex = getColumnIndexOrThrow(stmt, "decision")
                    val syncStateIndex = getColumnIndexOrThrow(stmt, "syncState")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    val list = ArrayList<ResidentRequestEntity>()
                    while (stmt.step()) {
                        // unitLabel, serverRequestId and lastError are the only nullable fields.
                        // displayName, email, decision, capturedAt and syncState are read as
                        // present text.
                        list.add(ResidentRequestEntity(
                            clientEventId = stmt.getText(clientEventIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            siteId = stmt.getText(siteIdIndex),
                            unitId = stmt.getText(unitIdIndex),
                            unitLabel = if (stmt.isNull(unitLabelIndex)) null else stmt.getText(unitLabelIndex),
                            displayName = stmt.getText(displayNameIndex),
                            email = stmt.getText(emailIndex),
                            capturedAt = stmt.getText(capturedAtIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            serverRequestId = if (stmt.isNull(serverRequestIdIndex)) null else stmt.getText(serverRequestIdIndex),
                            decision = stmt.getText(decisionIndex),
                            syncState = stmt.getText(syncStateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                        ))
                    }
                    list
                } finally {
                    stmt.close()
                }
            }
            // Runs the same query and mapping as classId 24, so for unchanged data both selectors
            // return the same request rows.
            25 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("SELECT * FROM resident_request_outbox WHERE accountId = ? AND accountId != '' AND siteId = ? ORDER BY createdAtEpochMs ASC")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val clientEventIdIndex = getColumnIndexOrThrow(stmt, "clientEventId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val unitIdIndex = getColumnIndexOrThrow(stmt, "unitId")
                    val unitLabelIndex = getColumnIndexOrThrow(stmt, "unitLabel")
                    val displayNameIndex = getColumnIndexOrThrow(stmt, "displayName")
                    val emailIndex = getColumnIndexOrThrow(stmt, "email")
                    val capturedAtIndex = getColumnIndexOrThrow(stmt, "capturedAt")
                    val createdAtEpochMsIndex = getColumnIndexOrThrow(stmt, "createdAtEpochMs")
                    val serverRequestIdIndex = getColumnIndexOrThrow(stmt, "serverRequestId")
                    val decisionIndex = getColumnIndexOrThrow(stmt, "decision")
                    val syncStateIndex = getColumnIndexOrThrow(stmt, "syncState")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    val list = ArrayList<ResidentRequestEntity>()
                    while (stmt.step()) {
                        list.add(ResidentRequestEntity(
                            clientEventId = stmt.getText(clientEventIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            siteId = stmt.getText(siteIdIndex),
                            unitId = stmt.getText(unitIdIndex),
                            unitLabel = if (stmt.isNull(unitLabelIndex)) null else stmt.getText(unitLabelIndex),
                            displayName = stmt.getText(displayNameIndex),
                            email = stmt.getText(emailIndex),
                            capturedAt = stmt.getText(capturedAtIndex),
                            createdAtEpochMs = stmt.getLong(createdAtEpochMsIndex),
                            serverRequestId = if (stmt.isNull(serverRequestIdIndex)) null else stmt.getText(serverRequestIdIndex),
                            decision = stmt.getText(decisionIndex),
                            syncState = stmt.getText(syncStateIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                        ))
                    }
                    list
                } finally {
                    stmt.close()
                }
            }
            // Deletes the resident SOS alert with dispatchId first under account second and
            // returns the number of rows deleted.
            26 -> {
                val conn = connection as SQLiteConnection
                val stmt = conn.prepare("DELETE FROM resident_sos_alerts WHERE dispatchId = ? AND accountId = ? AND accountId != ''")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    stmt.step()
                    getTotalChangedRows(conn)
                } finally {
                    stmt.close()
                }
            }
            // Fetches the resident SOS alert with dispatchId first under account second as a
            // ResidentSosAlertEntity, or null when there is none.
            27 -> {
                val conn = connection as SQLiteConnection
                // There is no LIMIT, but the branch steps only once, so at most the first matching
                // row is mapped and any others are never read.
                val stmt = conn.prepare("SELECT * FROM resident_sos_alerts WHERE dispatchId = ? AND accountId = ? AND accountId != ''")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    val dispatchIdIndex = getColumnIndexOrThrow(stmt, "dispatchId")
                    val accountIdIndex = getColumnIndexOrThrow(stmt, "accountId")
                    val siteIdIndex = getColumnIndexOrThrow(stmt, "siteId")
                    val incidentIdIndex = getColumnIndexOrThrow(stmt, "incidentId")
                    val titleIndex = getColumnIndexOrThrow(stmt, "title")
                    val instructionsIndex = getColumnIndexOrThrow(stmt, "instructions")
                    val serverStatusIndex = getColumnIndexOrThrow(stmt, "serverStatus")
                    val receivedOnPhoneAtEpochMsIndex = getColumnIndexOrThrow(stmt, "receivedOnPhoneAtEpochMs")
                    val receiptConfirmedIndex = getColumnIndexOrThrow(stmt, "receiptConfirmed")
                    val ackCapturedAtEpochMsIndex = getColumnIndexOrThrow(stmt, "ackCapturedAtEpochMs")
                    val ackConfirmedAtIndex = getColumnIndexOrThrow(stmt, "ackConfirmedAt")
                    val attemptsIndex = getColumnIndexOrThrow(stmt, "attempts")
                    val lastErrorIndex = getColumnIndexOrThrow(stmt, "lastError")
                    // receiptConfirmed is an integer flag that maps to true when non-zero.
                    // incidentId, ackCapturedAtEpochMs, ackConfirmedAt and lastError are nullable,
                    // while receivedOnPhoneAtEpochMs and attempts are read as present numbers.
                    if (stmt.step()) {
                        ResidentSosAlertEntity(
                            dispatchId = stmt.getText(dispatchIdIndex),
                            accountId = stmt.getText(accountIdIndex),
                            siteId = stmt.getText(siteIdIndex),
                            incidentId = if (stmt.isNull(incidentIdIndex)) null else stmt.getText(incidentIdIndex),
                            title = stmt.getText(titleIndex),
                            instructions = stmt.getText(instructionsIndex),
                            serverStatus = stmt.getText(serverStatusIndex),
                            receivedOnPhoneAtEpochMs = stmt.getLong(receivedOnPhoneAtEpochMsIndex),
                            receiptConfirmed = stmt.getLong(receiptConfirmedIndex).toInt() != 0,
                            ackCapturedAtEpochMs = if (stmt.isNull(ackCapturedAtEpochMsIndex)) null else stmt.getLong(ackCapturedAtEpochMsIndex),
                            ackConfirmedAt = if (stmt.isNull(ackConfirmedAtIndex)) null else stmt.getText(ackConfirmedAtIndex),
                            attempts = stmt.getLong(attemptsIndex).toInt(),
                            lastError = if (stmt.isNull(lastErrorIndex)) null else stmt.getText(lastErrorIndex),
                        )
                    } else {
                        // When no alert matches, the branch returns null and does not throw.
                        null
                    }
                } finally {
                    stmt.close()
                }
            }
            // Deletes the sos_details_outbox row whose id is first under account second and
            // returns the number of rows deleted.
            28 -> {
                val conn = connection as SQLiteConnection
                // Here the key column is id, not clientEventId or dispatchId as in the other
                // deletes, so first has to carry that table's own row id.
                val stmt = conn.prepare("DELETE FROM sos_details_outbox WHERE id = ? AND accountId = ? AND accountId != ''")
                return try {
                    stmt.bindText(1, first)
                    stmt.bindText(2, second)
                    stmt.step()
                    getTotalChangedRows(conn)
                } finally {
                    stmt.close()
                }
            }
            else -> {
                // This branch takes every classId outside 0 to 28, and the cast throws when the
                // argument is null or not a PorterEventItem.
                val item = connection as PorterEventItem
                // Porter item filter: same shape as the parcel filter in classId 0, with no third
                // condition. For example, with first = "a1" and second = "s1", an item with
                // accountId "a1" and siteId "s1" gives true, and a blank first gives false for
                // every item.
                return first.isNotBlank() && item.accountId == first && item.siteId == second
            }
        }
    }
}
