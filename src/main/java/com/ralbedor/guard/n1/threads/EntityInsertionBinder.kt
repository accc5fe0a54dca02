/*
 * Turns one row object into a single SQLite insert, choosing both the SQL text and how the row's
 * fields fill it from the integer classId fixed at construction. A caller hands an open connection
 * and a row to insert or insertAndReturnId. Each of these prepares the text from createQuery,
 * fills the placeholders through bind, steps the statement once and closes it. For each classId,
 * createQuery and bind must agree on the table, the column order and the placeholder count,
 * because bind writes values only by 1-based position. An instance keeps no state between calls
 * except classId.
 */
package com.ralbedor.guard.n1.threads

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.ralbedor.guard.n1.outbox.CheckpointOutboxEntity
import com.ralbedor.guard.n1.outbox.HouseholdEditEntity
import com.ralbedor.guard.n1.outbox.IncidentOutboxEntity
import com.ralbedor.guard.n1.outbox.LogbookEditEntity
import com.ralbedor.guard.n1.outbox.LogbookEventEntity
import com.ralbedor.guard.n1.outbox.LogbookNoteEntity
import com.ralbedor.guard.n1.outbox.MediaOutboxEntity
import com.ralbedor.guard.n1.outbox.ParcelEventEntity
import com.ralbedor.guard.n1.outbox.PorterEventEntity
import com.ralbedor.guard.n1.outbox.PositionOutboxEntity
import com.ralbedor.guard.n1.outbox.PostOrderAckOutboxEntity
import com.ralbedor.guard.n1.outbox.ResidentRequestEntity
import com.ralbedor.guard.n1.outbox.ResidentSosAlertEntity
import com.ralbedor.guard.n1.outbox.SosDetailsOutboxEntity
import com.ralbedor.guard.n1.outbox.TaskOutboxEntity

// classId selects which entity's insert query and column binding this instance uses.
class EntityInsertionBinder(
    val classId: Int,
) {
    /**
     * Fills the 31 placeholders of the thread_messages column list from a ThreadMessageRow, in the
     * same order as that list. Only bind calls it, for classId 16. The fallback at the end of bind
     * writes the same 31 values in the same order, so a change to the column list has to be made
     * in three places: this method, that fallback and both thread_messages queries in createQuery.
     */
    private fun bindThreadMessage(
        statement: SQLiteStatement,
        entity: Any,
    ) {
        // This unchecked cast throws ClassCastException if the caller passes anything other than a
        // ThreadMessageRow. No binding is attempted before the cast, so a wrong type fails before
        // any placeholder is touched.
        val row = entity as ThreadMessageRow
        statement.bindText(1, row.localId)
        statement.bindText(2, row.accountId)
        statement.bindText(3, row.threadKey)
        // SQLiteStatement has no setter that accepts a nullable value, so each optional field is
        // copied to a local and branches between bindNull and a typed bind. Copying to a local
        // also lets Kotlin smart-cast the value to non-null. The same pattern repeats for every
        // nullable column in this file.
        val serverId: String? = row.serverId
        if (serverId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, serverId)
        }
        // The nullable Long is bound as an INTEGER, or as NULL when absent. For example, seq = 42
        // binds 42 at index 5, while a row not yet numbered, with seq = null, binds NULL there.
        val seq: Long? = row.seq
        if (seq == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, seq)
        }
        // fromSide is non-nullable, so it is bound directly as text with no null branch.
        statement.bindText(6, row.fromSide)
        val authorName: String? = row.authorName
        if (authorName == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, authorName)
        }
        statement.bindText(8, row.kind)
        statement.bindText(9, row.body)
        val quick: String? = row.quick
        if (quick == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, quick)
        }
        val mediaId: String? = row.mediaId
        if (mediaId == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, mediaId)
        }
        val mediaClientId: String? = row.mediaClientId
        if (mediaClientId == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, mediaClientId)
        }
        val dutySessionId: String? = row.dutySessionId
        if (dutySessionId == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, dutySessionId)
        }
        // The same capture moment occupies two columns: index 14 holds the text capturedAt and
        // index 15 holds the epoch-millisecond Long. The code does not check that the two agree.
        statement.bindText(14, row.capturedAt)
        statement.bindLong(15, row.capturedAtEpochMs)
        val createdAt: String? = row.createdAt
        if (createdAt == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, createdAt)
        }
        statement.bindText(17, row.state)
        // attempts is an Int widened to Long, because bindLong is the only integer setter on the
        // statement. Widening never loses precision; for example, 3 binds as 3L.
        statement.bindLong(18, row.attempts.toLong())
        val lastError: String? = row.lastError
        if (lastError == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, lastError)
        }
        val replyToSeq: Long? = row.replyToSeq
        if (replyToSeq == null) {
            statement.bindNull(20)
        } else {
            statement.bindLong(20, replyToSeq)
        }
        val replyFrom: String? = row.replyFrom
        if (replyFrom == null) {
            statement.bindNull(21)
        } else {
            statement.bindText(21, replyFrom)
        }
        val replyPreview: String? = row.replyPreview
        if (replyPreview == null) {
            statement.bindNull(22)
        } else {
            statement.bindText(22, replyPreview)
        }
        // SQLite has no boolean type, so the flag is stored as an integer. deleted = true binds 1
        // at index 23, and false binds 0. This column is never NULL.
        val deletedFlag: Int = if (row.deleted) 1 else 0
        statement.bindLong(23, deletedFlag.toLong())
        // reactions is non-nullable and is bound as text at index 24. Any structure inside the
        // string is stored unchanged.
        statement.bindText(24, row.reactions)
        val editedAt: String? = row.editedAt
        if (editedAt == null) {
            statement.bindNull(25)
        } else {
            statement.bindText(25, editedAt)
        }
        // lat, lng and accuracyM are each null-checked separately. A row with lat but no lng
        // therefore stores a REAL at 26 and NULL at 27; nothing here requires the coordinates to
        // be paired.
        val lat: Double? = row.lat
        if (lat == null) {
            statement.bindNull(26)
        } else {
            statement.bindDouble(26, lat)
        }
        val lng: Double? = row.lng
        if (lng == null) {
            statement.bindNull(27)
        } else {
            statement.bindDouble(27, lng)
        }
        val accuracyM: Double? = row.accuracyM
        if (accuracyM == null) {
            statement.bindNull(28)
        } else {
            statement.bindDouble(28, accuracyM)
        }
        // forwarded follows the same 1/0 mapping as deleted, at index 29.
        val forwardedFlag: Int = if (row.forwarded) 1 else 0
        statement.bindLong(29, forwardedFlag.toLong())
        // durationMs binds as an INTEGER at index 30, or NULL when absent. waveform follows as
        // text or NULL at index 31, the last placeholder.
        val durationMs: Long? = row.durationMs
        if (durationMs == null) {
            statement.bindNull(30)
        } else {
            statement.bindLong(30, durationMs)
        }
        val waveform: String? = row.waveform
        if (waveform == null) {
            statement.bindNull(31)
        } else {
            statement.bindText(31, waveform)
        }
    }

    /**
     * Returns the SQL for this instance's classId. The method tests each id in turn and returns
     * right after its match, so at most one append ever reaches the builder. A new string is built
     * on every call, and insert and insertAndReturnId call this once per row.
     */
    public fun createQuery(): String {
        val queryBuilder = StringBuilder()
        if (classId == 0) {
            // In SQLite, REPLACE deletes any existing row that conflicts on a uniqueness
            // constraint and then inserts the new one. A thread row written twice with a
            // conflicting key therefore ends up as the latest version. The 15 columns match bind
            // indexes 1 through 15.
            queryBuilder.append("INSERT OR REPLACE INTO `threads` (`accountId`,`threadKey`,`threadId`,`siteId`,`label`,`lastSeq`,`fetchedSeq`,`guardDeliveredSeq`,`guardReadSeq`,`guardReadWantedSeq`,`peerDeliveredSeq`,`peerReadSeq`,`peerReadByName`,`lastMessageAt`,`syncedRev`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 1) {
            // IGNORE skips the new row without error when it would violate a uniqueness
            // constraint, leaving the existing row untouched. After such a skip, insertAndReturnId
            // sees zero changed rows and returns -1. The 20 columns match bind indexes 1 through
            // 20.
            queryBuilder.append("INSERT OR IGNORE INTO `checkpoint_outbox` (`clientEventId`,`runId`,`localPatrolId`,`checkpointId`,`qrPayload`,`nfcUid`,`lat`,`lng`,`answersJson`,`createdAtEpochMs`,`kind`,`accountId`,`syncState`,`attempts`,`lastError`,`action`,`reason`,`accuracyM`,`fixRecordedAtEpochMs`,`heldForShiftId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 2) {
            // ABORT makes a constraint conflict fail the statement, so step throws and no row is
            // written. This is unlike the IGNORE tables, where a conflicting row is silently
            // dropped. The 14 columns match bind indexes 1 through 14.
            queryBuilder.append("INSERT OR ABORT INTO `household_edit_outbox` (`clientId`,`accountId`,`siteId`,`unitId`,`op`,`itemRef`,`fieldsJson`,`previousJson`,`createdAtEpochMs`,`syncState`,`attempts`,`lastError`,`serverItemId`,`confirmedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 3) {
            // The incident insert lists 23 columns, which bind fills at 1 through 23. Duplicates
            // are silently skipped under IGNORE.
            queryBuilder.append("INSERT OR IGNORE INTO `incident_outbox` (`clientEventId`,`endpointKind`,`siteId`,`title`,`notes`,`dutySessionId`,`severity`,`kind`,`lat`,`lng`,`nfcOrQrPayload`,`photoUrl`,`photoBase64`,`photoAttached`,`createdAtEpochMs`,`localEvidencePath`,`accountId`,`sosConfirmed`,`syncState`,`attempts`,`lastError`,`typeKey`,`heldForShiftId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 4) {
            // logbook_edit_outbox uses REPLACE. A conflicting pending row is deleted and replaced
            // by the new one instead of being kept, which is the opposite of the IGNORE outboxes
            // around it. The 8 columns match bind indexes 1 through 8.
            queryBuilder.append("INSERT OR REPLACE INTO `logbook_edit_outbox` (`serverEntryId`,`accountId`,`title`,`body`,`createdAtEpochMs`,`syncState`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 5) {
            // The logbook event insert lists 20 columns; morePhotos is last, at index 20.
            queryBuilder.append("INSERT OR IGNORE INTO `logbook_event_outbox` (`clientEventId`,`accountId`,`siteId`,`dutySessionId`,`entryType`,`title`,`body`,`capturedAt`,`createdAtEpochMs`,`photoPath`,`photoSha256`,`photoSizeBytes`,`clientMediaId`,`mediaId`,`serverEntryId`,`syncState`,`attempts`,`lastError`,`heldForShiftId`,`morePhotos`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 6) {
            queryBuilder.append("INSERT OR IGNORE INTO `logbook_note_outbox` (`clientEventId`,`accountId`,`entryClientEventId`,`serverEntryId`,`kind`,`body`,`occurredAt`,`createdAtEpochMs`,`serverNoteId`,`syncState`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 7) {
            // The media insert lists 18 columns. The text column state sits at index 10, where the
            // other outboxes use syncState.
            queryBuilder.append("INSERT OR IGNORE INTO `media_outbox` (`clientMediaId`,`accountId`,`incidentClientEventId`,`isSos`,`localFilePath`,`capturedAtEpochMs`,`sha256`,`sizeBytes`,`mimeType`,`state`,`attempts`,`mediaId`,`uploadUrl`,`uploadUrlExpiresAtEpochMs`,`lastError`,`createdAtEpochMs`,`siteId`,`linkPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 8) {
            // The parcel insert lists 26 columns, which bind fills in order from clientEventId
            // through lastError.
            queryBuilder.append("INSERT OR IGNORE INTO `parcel_event_outbox` (`clientEventId`,`accountId`,`siteId`,`kind`,`parcelLocalId`,`serverParcelId`,`unitId`,`unitLabel`,`carrier`,`tracking`,`collectorName`,`collectorRut`,`collectorNote`,`courierName`,`courierRut`,`courierCompany`,`courierCompanyOther`,`courierIdMethod`,`courierRefused`,`labelRecipientName`,`matchedPersonId`,`capturedAt`,`createdAtEpochMs`,`syncState`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 9) {
            // With 35 columns, the porter insert is the widest statement here. Columns added after
            // lastError, from plate through parkingSpace, sit at indexes 20 to 35, so a new column
            // must be appended in both this list and bind at the same position.
            queryBuilder.append("INSERT OR IGNORE INTO `porter_event_outbox` (`clientEventId`,`accountId`,`siteId`,`kind`,`visitLocalId`,`serverVisitId`,`personType`,`docType`,`docNumber`,`name`,`unitId`,`unitLabel`,`blockedEntryId`,`blockedNote`,`capturedAt`,`createdAtEpochMs`,`syncState`,`attempts`,`lastError`,`plate`,`outcome`,`rejectReason`,`invitationId`,`accessPointId`,`visitKind`,`company`,`authorizedBy`,`authorizedUnitId`,`authorizedResidentId`,`authorizedMethod`,`destinationArea`,`note`,`stayMinutes`,`stayAllDay`,`parkingSpace`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 10) {
            // The position insert lists 9 columns and names no accountId, syncState or attempts
            // column. bind fills only these 9.
            queryBuilder.append("INSERT OR IGNORE INTO `position_outbox` (`sessionId`,`seq`,`lat`,`lng`,`accuracyM`,`speedMps`,`provider`,`recordedAtEpochMs`,`mocked`) VALUES (?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 11) {
            // The post order acknowledgement uses REPLACE. A conflicting row is overwritten with
            // the new syncState, attempts and other values rather than kept.
            queryBuilder.append("INSERT OR REPLACE INTO `post_order_ack_outbox` (`clientEventId`,`orderId`,`sessionId`,`createdAtEpochMs`,`accountId`,`syncState`,`attempts`,`lastError`,`confirmedAt`,`heldForShiftId`) VALUES (?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 12) {
            queryBuilder.append("INSERT OR IGNORE INTO `resident_request_outbox` (`clientEventId`,`accountId`,`siteId`,`unitId`,`unitLabel`,`displayName`,`email`,`capturedAt`,`createdAtEpochMs`,`serverRequestId`,`decision`,`syncState`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 13) {
            // The resident SOS alert insert lists 13 columns starting with dispatchId. Under
            // IGNORE, a conflicting alert leaves the stored row, including its receiptConfirmed
            // value, as it was.
            queryBuilder.append("INSERT OR IGNORE INTO `resident_sos_alerts` (`dispatchId`,`accountId`,`siteId`,`incidentId`,`title`,`instructions`,`serverStatus`,`receivedOnPhoneAtEpochMs`,`receiptConfirmed`,`ackCapturedAtEpochMs`,`ackConfirmedAt`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 14) {
            // The SOS details insert uses ABORT, so a conflict throws from step. It lists 9
            // columns beginning with id.
            queryBuilder.append("INSERT OR ABORT INTO `sos_details_outbox` (`id`,`accountId`,`sosClientEventId`,`sosServerId`,`details`,`capturedAt`,`createdAtEpochMs`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 15) {
            // The task insert is the smallest statement, with 5 columns; only photoUri may be
            // NULL.
            queryBuilder.append("INSERT OR IGNORE INTO `task_outbox` (`clientEventId`,`instanceId`,`photoUri`,`createdAtEpochMs`,`accountId`) VALUES (?,?,?,?,?)")
            return queryBuilder.toString()
        }
        if (classId == 16) {
            // classId 16 and the fallback below write exactly the same column list. Only the
            // conflict clause differs: ABORT here makes a conflicting message throw, while the
            // fallback replaces the stored message.
            queryBuilder.append("INSERT OR ABORT INTO `thread_messages` (`localId`,`accountId`,`threadKey`,`serverId`,`seq`,`fromSide`,`authorName`,`kind`,`body`,`quick`,`mediaId`,`mediaClientId`,`dutySessionId`,`capturedAt`,`capturedAtEpochMs`,`createdAt`,`state`,`attempts`,`lastError`,`replyToSeq`,`replyFrom`,`replyPreview`,`deleted`,`reactions`,`editedAt`,`lat`,`lng`,`accuracyM`,`forwarded`,`durationMs`,`waveform`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            return queryBuilder.toString()
        }
        // Reached for every classId not matched above, including negative values and anything
        // above 16. For example, classId 17 inserts into thread_messages with REPLACE.
        queryBuilder.append("INSERT OR REPLACE INTO `thread_messages` (`localId`,`accountId`,`threadKey`,`serverId`,`seq`,`fromSide`,`authorName`,`kind`,`body`,`quick`,`mediaId`,`mediaClientId`,`dutySessionId`,`capturedAt`,`capturedAtEpochMs`,`createdAt`,`state`,`attempts`,`lastError`,`replyToSeq`,`replyFrom`,`replyPreview`,`deleted`,`reactions`,`editedAt`,`lat`,`lng`,`accuracyM`,`forwarded`,`durationMs`,`waveform`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
        return queryBuilder.toString()
    }

    /**
     * Writes the entity's fields into a statement prepared from this instance's createQuery text.
     * The entity must be the type paired with classId, or the cast in the matching branch throws.
     * Each branch ends with return because otherwise control would reach the ThreadMessageRow
     * binding at the end, whose cast would fail for every other type.
     */
    public fun bind(statement: SQLiteStatement, entity: Any) {
        if (classId == 0) {
            // Field order follows the threads column list: accountId and threadKey first, then the
            // nullable threadId and siteId at 3 and 4.
            val row = entity as ThreadRow
            statement.bindText(1, row.accountId)
            statement.bindText(2, row.threadKey)
            val threadId: String? = row.threadId
            if (threadId == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, threadId)
            }
            val siteId: String? = row.siteId
            if (siteId == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, siteId)
            }
            statement.bindText(5, row.label)
            // Seven non-nullable Long counters fill indexes 6 to 12 in column-list order, from
            // lastSeq through peerReadSeq. Swapping two of these lines would store, for example,
            // guardReadSeq in the guardDeliveredSeq column without any error.
            statement.bindLong(6, row.lastSeq)
            statement.bindLong(7, row.fetchedSeq)
            statement.bindLong(8, row.guardDeliveredSeq)
            statement.bindLong(9, row.guardReadSeq)
            statement.bindLong(10, row.guardReadWantedSeq)
            statement.bindLong(11, row.peerDeliveredSeq)
            statement.bindLong(12, row.peerReadSeq)
            val peerReadByName: String? = row.peerReadByName
            if (peerReadByName == null) {
                statement.bindNull(13)
            } else {
                statement.bindText(13, peerReadByName)
            }
            // lastMessageAt is nullable text. syncedRev, a non-nullable Long, closes the list at
            // index 15.
            val lastMessageAt: String? = row.lastMessageAt
            if (lastMessageAt == null) {
                statement.bindNull(14)
            } else {
                statement.bindText(14, lastMessageAt)
            }
            statement.bindLong(15, row.syncedRev)
            // This return keeps the row from falling through to the ThreadMessageRow fallback at
            // the end, which would fail on a ThreadRow.
            return
        }
        if (classId == 1) {
            // Binds the 20 checkpoint columns. Only clientEventId, localPatrolId, checkpointId,
            // createdAtEpochMs, kind, accountId, syncState, attempts and action are bound without
            // a null branch.
            val checkpoint = entity as CheckpointOutboxEntity
            statement.bindText(1, checkpoint.clientEventId)
            val runId: String? = checkpoint.runId
            if (runId == null) {
                statement.bindNull(2)
            } else {
                statement.bindText(2, runId)
            }
            statement.bindText(3, checkpoint.localPatrolId)
            statement.bindText(4, checkpoint.checkpointId)
            val qrPayload: String? = checkpoint.qrPayload
            if (qrPayload == null) {
                statement.bindNull(5)
            } else {
                statement.bindText(5, qrPayload)
            }
            val nfcUid: String? = checkpoint.nfcUid
            if (nfcUid == null) {
                statement.bindNull(6)
            } else {
                statement.bindText(6, nfcUid)
            }
            // lat and lng are nullable Doubles bound as REAL, so a checkpoint scanned without a
            // position stores NULL in both. The same holds for accuracyM at 18.
            val lat: Double? = checkpoint.lat
            if (lat == null) {
                statement.bindNull(7)
            } else {
                statement.bindDouble(7, lat)
            }
            val lng: Double? = checkpoint.lng
            if (lng == null) {
                statement.bindNull(8)
            } else {
                statement.bindDouble(8, lng)
            }
            val answersJson: String? = checkpoint.answersJson
            if (answersJson == null) {
                statement.bindNull(9)
            } else {
                statement.bindText(9, answersJson)
            }
            statement.bindLong(10, checkpoint.createdAtEpochMs)
            statement.bindText(11, checkpoint.kind)
            statement.bindText(12, checkpoint.accountId)
            statement.bindText(13, checkpoint.syncState)
            statement.bindLong(14, checkpoint.attempts.toLong())
            val lastError: String? = checkpoint.lastError
            if (lastError == null) {
                statement.bindNull(15)
            } else {
                statement.bindText(15, lastError)
            }
            // action is non-nullable text at index 16, between the nullable lastError and reason,
            // so index order does not group nullable columns together.
            statement.bindText(16, checkpoint.action)
            val reason: String? = checkpoint.reason
            if (reason == null) {
                statement.bindNull(17)
            } else {
                statement.bindText(17, reason)
            }
            val accuracyM: Double? = checkpoint.accuracyM
            if (accuracyM == null) {
                statement.bindNull(18)
            } else {
                statement.bindDouble(18, accuracyM)
            }
            // fixRecordedAtEpochMs is a nullable Long bound at 19. createdAtEpochMs at 10 is
            // always bound, so a row can have a creation time but no fix time.
            val fixRecordedAtEpochMs: Long? = checkpoint.fixRecordedAtEpochMs
            if (fixRecordedAtEpochMs == null) {
                statement.bindNull(19)
            } else {
                statement.bindLong(19, fixRecordedAtEpochMs)
            }
            val heldForShiftId: String? = checkpoint.heldForShiftId
            if (heldForShiftId == null) {
                statement.bindNull(20)
            } else {
                statement.bindText(20, heldForShiftId)
            }
            return
        }
        if (classId == 2) {
            // Binds the 14 household edit columns. The first five, clientId through op, are
            // non-nullable text.
            val householdEdit = entity as HouseholdEditEntity
            statement.bindText(1, householdEdit.clientId)
            statement.bindText(2, householdEdit.accountId)
            statement.bindText(3, householdEdit.siteId)
            statement.bindText(4, householdEdit.unitId)
            statement.bindText(5, householdEdit.op)
            val itemRef: String? = householdEdit.itemRef
            if (itemRef == null) {
                statement.bindNull(6)
            } else {
                statement.bindText(6, itemRef)
            }
            // fieldsJson and previousJson are stored as raw nullable text at 7 and 8; no JSON is
            // parsed or checked here.
            val fieldsJson: String? = householdEdit.fieldsJson
            if (fieldsJson == null) {
                statement.bindNull(7)
            } else {
                statement.bindText(7, fieldsJson)
            }
            val previousJson: String? = householdEdit.previousJson
            if (previousJson == null) {
                statement.bindNull(8)
            } else {
                statement.bindText(8, previousJson)
            }
            statement.bindLong(9, householdEdit.createdAtEpochMs)
            statement.bindText(10, householdEdit.syncState)
            statement.bindLong(11, householdEdit.attempts.toLong())
            val lastError: String? = householdEdit.lastError
            if (lastError == null) {
                statement.bindNull(12)
            } else {
                statement.bindText(12, lastError)
            }
            val serverItemId: String? = householdEdit.serverItemId
            if (serverItemId == null) {
                statement.bindNull(13)
            } else {
                statement.bindText(13, serverItemId)
            }
            // confirmedAtEpochMs is the last column, at 14. It binds NULL until the row carries a
            // value.
            val confirmedAtEpochMs: Long? = householdEdit.confirmedAtEpochMs
            if (confirmedAtEpochMs == null) {
                statement.bindNull(14)
            } else {
                statement.bindLong(14, confirmedAtEpochMs)
            }
            return
        }
        if (classId == 3) {
            // Binds the 23 incident columns. Title and notes are non-nullable, so an empty string
            // is stored as empty text, not NULL.
            val incident = entity as IncidentOutboxEntity
            statement.bindText(1, incident.clientEventId)
            statement.bindText(2, incident.endpointKind)
            statement.bindText(3, incident.siteId)
            statement.bindText(4, incident.title)
            statement.bindText(5, incident.notes)
            val dutySessionId: String? = incident.dutySessionId
            if (dutySessionId == null) {
                statement.bindNull(6)
            } else {
                statement.bindText(6, dutySessionId)
            }
            statement.bindText(7, incident.severity)
            statement.bindText(8, incident.kind)
            val lat: Double? = incident.lat
            if (lat == null) {
                statement.bindNull(9)
            } else {
                statement.bindDouble(9, lat)
            }
            val lng: Double? = incident.lng
            if (lng == null) {
                statement.bindNull(10)
            } else {
                statement.bindDouble(10, lng)
            }
            val nfcOrQrPayload: String? = incident.nfcOrQrPayload
            if (nfcOrQrPayload == null) {
                statement.bindNull(11)
            } else {
                statement.bindText(11, nfcOrQrPayload)
            }
            val photoUrl: String? = incident.photoUrl
            if (photoUrl == null) {
                statement.bindNull(12)
            } else {
                statement.bindText(12, photoUrl)
            }
            // photoBase64 may be a long string; it is bound as text in one call, and its length is
            // not limited here.
            val photoBase64: String? = incident.photoBase64
            if (photoBase64 == null) {
                statement.bindNull(13)
            } else {
                statement.bindText(13, photoBase64)
            }
            // photoAttached maps true to 1 and false to 0 at index 14. It is bound whatever
            // photoUrl and photoBase64 hold, so the flag and the photo columns are not tied
            // together here.
            val photoAttachedFlag: Int = if (incident.photoAttached) 1 else 0
            statement.bindLong(14, photoAttachedFlag.toLong())
            statement.bindLong(15, incident.createdAtEpochMs)
            val localEvidencePath: String? = incident.localEvidencePath
            if (localEvidencePath == null) {
                statement.bindNull(16)
            } else {
                statement.bindText(16, localEvidencePath)
            }
            statement.bindText(17, incident.accountId)
            // sosConfirmed follows the same 1/0 mapping at index 18, between accountId and
            // syncState.
            val sosConfirmedFlag: Int = if (incident.sosConfirmed) 1 else 0
            statement.bindLong(18, sosConfirmedFlag.toLong())
            statement.bindText(19, incident.syncState)
            statement.bindLong(20, incident.attempts.toLong())
            val lastError: String? = incident.lastError
            if (lastError == null) {
                statement.bindNull(21)
            } else {
                statement.bindText(21, lastError)
            }
            val typeKey: String? = incident.typeKey
            if (typeKey == null) {
                statement.bindNull(22)
            } else {
                statement.bindText(22, typeKey)
            }
            val heldForShiftId: String? = incident.heldForShiftId
            if (heldForShiftId == null) {
                statement.bindNull(23)
            } else {
                statement.bindText(23, heldForShiftId)
            }
            return
        }
        if (classId == 4) {
            // The logbook edit binds its 8 columns; serverEntryId comes first and is non-nullable,
            // and lastError is the only nullable column.
            val logbookEdit = entity as LogbookEditEntity
            statement.bindText(1, logbookEdit.serverEntryId)
            statement.bindText(2, logbookEdit.accountId)
            statement.bindText(3, logbookEdit.title)
            statement.bindText(4, logbookEdit.body)
            statement.bindLong(5, logbookEdit.createdAtEpochMs)
            statement.bindText(6, logbookEdit.syncState)
            statement.bindLong(7, logbookEdit.attempts.toLong())
            val lastError: String? = logbookEdit.lastError
            if (lastError == null) {
                statement.bindNull(8)
            } else {
                statement.bindText(8, lastError)
            }
            return
        }
        if (classId == 5) {
            // Binds the 20 logbook event columns. The photo columns at 10 to 14 are each nullable
            // on their own, so an entry without a photo stores NULL in all five.
            val logbookEvent = entity as LogbookEventEntity
            statement.bindText(1, logbookEvent.clientEventId)
            statement.bindText(2, logbookEvent.accountId)
            statement.bindText(3, logbookEvent.siteId)
            val dutySessionId: String? = logbookEvent.dutySessionId
            if (dutySessionId == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, dutySessionId)
            }
            statement.bindText(5, logbookEvent.entryType)
            statement.bindText(6, logbookEvent.title)
            statement.bindText(7, logbookEvent.body)
            statement.bindText(8, logbookEvent.capturedAt)
            statement.bindLong(9, logbookEvent.createdAtEpochMs)
            val photoPath: String? = logbookEvent.photoPath
            if (photoPath == null) {
                statement.bindNull(10)
            } else {
                statement.bindText(10, photoPath)
            }
            val photoSha256: String? = logbookEvent.photoSha256
            if (photoSha256 == null) {
                statement.bindNull(11)
            } else {
                statement.bindText(11, photoSha256)
            }
            // photoSizeBytes is a nullable Long bound as INTEGER at 12; a value of 0 is stored as
            // 0, not NULL.
            val photoSizeBytes: Long? = logbookEvent.photoSizeBytes
            if (photoSizeBytes == null) {
                statement.bindNull(12)
            } else {
                statement.bindLong(12, photoSizeBytes)
            }
            val clientMediaId: String? = logbookEvent.clientMediaId
            if (clientMediaId == null) {
                statement.bindNull(13)
            } else {
                statement.bindText(13, clientMediaId)
            }
            val mediaId: String? = logbookEvent.mediaId
            if (mediaId == null) {
                statement.bindNull(14)
            } else {
                statement.bindText(14, mediaId)
            }
            val serverEntryId: String? = logbookEvent.serverEntryId
            if (serverEntryId == null) {
                statement.bindNull(15)
            } else {
                statement.bindText(15, serverEntryId)
            }
            statement.bindText(16, logbookEvent.syncState)
            statement.bindLong(17, logbookEvent.attempts.toLong())
            val lastError: String? = logbookEvent.lastError
            if (lastError == null) {
                statement.bindNull(18)
            } else {
                statement.bindText(18, lastError)
            }
            val heldForShiftId: String? = logbookEvent.heldForShiftId
            if (heldForShiftId == null) {
                statement.bindNull(19)
            } else {
                statement.bindText(19, heldForShiftId)
            }
            // morePhotos is non-nullable text, so it is bound directly at the final index, 20.
            statement.bindText(20, logbookEvent.morePhotos)
            return
        }
        if (classId == 6) {
            // Binds the 12 logbook note columns. entryClientEventId at 3 is required, while
            // serverEntryId at 4 may be NULL.
            val logbookNote = entity as LogbookNoteEntity
            statement.bindText(1, logbookNote.clientEventId)
            statement.bindText(2, logbookNote.accountId)
            statement.bindText(3, logbookNote.entryClientEventId)
            val serverEntryId: String? = logbookNote.serverEntryId
            if (serverEntryId == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, serverEntryId)
            }
            statement.bindText(5, logbookNote.kind)
            statement.bindText(6, logbookNote.body)
            statement.bindText(7, logbookNote.occurredAt)
            statement.bindLong(8, logbookNote.createdAtEpochMs)
            val serverNoteId: String? = logbookNote.serverNoteId
            if (serverNoteId == null) {
                statement.bindNull(9)
            } else {
                statement.bindText(9, serverNoteId)
            }
            statement.bindText(10, logbookNote.syncState)
            statement.bindLong(11, logbookNote.attempts.toLong())
            val lastError: String? = logbookNote.lastError
            if (lastError == null) {
                statement.bindNull(12)
            } else {
                statement.bindText(12, lastError)
            }
            return
        }
        if (classId == 7) {
            // Binds the 18 media columns. localFilePath, sha256, sizeBytes and mimeType are
            // required, so a media row cannot be stored without them.
            val media = entity as MediaOutboxEntity
            statement.bindText(1, media.clientMediaId)
            statement.bindText(2, media.accountId)
            val incidentClientEventId: String? = media.incidentClientEventId
            if (incidentClientEventId == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, incidentClientEventId)
            }
            // isSos maps true to 1 and false to 0 at index 4.
            val isSosFlag: Int = if (media.isSos) 1 else 0
            statement.bindLong(4, isSosFlag.toLong())
            statement.bindText(5, media.localFilePath)
            statement.bindLong(6, media.capturedAtEpochMs)
            statement.bindText(7, media.sha256)
            statement.bindLong(8, media.sizeBytes)
            statement.bindText(9, media.mimeType)
            statement.bindText(10, media.state)
            statement.bindLong(11, media.attempts.toLong())
            val mediaId: String? = media.mediaId
            if (mediaId == null) {
                statement.bindNull(12)
            } else {
                statement.bindText(12, mediaId)
            }
            val uploadUrl: String? = media.uploadUrl
            if (uploadUrl == null) {
                statement.bindNull(13)
            } else {
                statement.bindText(13, uploadUrl)
            }
            // uploadUrl and its expiry are independent nullable columns at 13 and 14. A row can
            // store one without the other; nothing here enforces pairing.
            val uploadUrlExpiresAtEpochMs: Long? = media.uploadUrlExpiresAtEpochMs
            if (uploadUrlExpiresAtEpochMs == null) {
                statement.bindNull(14)
            } else {
                statement.bindLong(14, uploadUrlExpiresAtEpochMs)
            }
            val lastError: String? = media.lastError
            if (lastError == null) {
                statement.bindNull(15)
            } else {
                statement.bindText(15, lastError)
            }
            // createdAtEpochMs and siteId are required and come after lastError. linkPath, which
            // may be NULL, closes the list at 18.
            statement.bindLong(16, media.createdAtEpochMs)
            statement.bindText(17, media.siteId)
            val linkPath: String? = media.linkPath
            if (linkPath == null) {
                statement.bindNull(18)
            } else {
                statement.bindText(18, linkPath)
            }
            return
        }
        if (classId == 8) {
            // Binds the 26 parcel columns. Most collector and courier details at 11 to 18 are
            // nullable, so the code stores whichever subset the event carries.
            val parcelEvent = entity as ParcelEventEntity
            statement.bindText(1, parcelEvent.clientEventId)
            statement.bindText(2, parcelEvent.accountId)
            statement.bindText(3, parcelEvent.siteId)
            statement.bindText(4, parcelEvent.kind)
            statement.bindText(5, parcelEvent.parcelLocalId)
            val serverParcelId: String? = parcelEvent.serverParcelId
            if (serverParcelId == null) {
                statement.bindNull(6)
            } else {
                statement.bindText(6, serverParcelId)
            }
            statement.bindText(7, parcelEvent.unitId)
            val unitLabel: String? = parcelEvent.unitLabel
            if (unitLabel == null) {
                statement.bindNull(8)
            } else {
                statement.bindText(8, unitLabel)
            }
            statement.bindText(9, parcelEvent.carrier)
            val tracking: String? = parcelEvent.tracking
            if (tracking == null) {
                statement.bindNull(10)
            } else {
                statement.bindText(10, tracking)
            }
            val collectorName: String? = parcelEvent.collectorName
            if (collectorName == null) {
                statement.bindNull(11)
            } else {
                statement.bindText(11, collectorName)
            }
            val collectorRut: String? = parcelEvent.collectorRut
            if (collectorRut == null) {
                statement.bindNull(12)
            } else {
                statement.bindText(12, collectorRut)
            }
            val collectorNote: String? = parcelEvent.collectorNote
            if (collectorNote == null) {
                statement.bindNull(13)
            } else {
                statement.bindText(13, collectorNote)
            }
            val courierName: String? = parcelEvent.courierName
            if (courierName == null) {
                statement.bindNull(14)
            } else {
                statement.bindText(14, courierName)
            }
            val courierRut: String? = parcelEvent.courierRut
            if (courierRut == null) {
                statement.bindNull(15)
            } else {
                statement.bindText(15, courierRut)
            }
            val courierCompany: String? = parcelEvent.courierCompany
            if (courierCompany == null) {
                statement.bindNull(16)
            } else {
                statement.bindText(16, courierCompany)
            }
            val courierCompanyOther: String? = parcelEvent.courierCompanyOther
            if (courierCompanyOther == null) {
                statement.bindNull(17)
            } else {
                statement.bindText(17, courierCompanyOther)
            }
            val courierIdMethod: String? = parcelEvent.courierIdMethod
            if (courierIdMethod == null) {
                statement.bindNull(18)
            } else {
                statement.bindText(18, courierIdMethod)
            }
            // courierRefused is the only boolean in the parcel row. true binds 1 and false binds 0
            // at index 19.
            val courierRefusedFlag: Int = if (parcelEvent.courierRefused) 1 else 0
            statement.bindLong(19, courierRefusedFlag.toLong())
            val labelRecipientName: String? = parcelEvent.labelRecipientName
            if (labelRecipientName == null) {
                statement.bindNull(20)
            } else {
                statement.bindText(20, labelRecipientName)
            }
            val matchedPersonId: String? = parcelEvent.matchedPersonId
            if (matchedPersonId == null) {
                statement.bindNull(21)
            } else {
                statement.bindText(21, matchedPersonId)
            }
            // capturedAt text, createdAtEpochMs, syncState and attempts are required and fill 22
            // to 25; lastError may be NULL at 26.
            statement.bindText(22, parcelEvent.capturedAt)
            statement.bindLong(23, parcelEvent.createdAtEpochMs)
            statement.bindText(24, parcelEvent.syncState)
            statement.bindLong(25, parcelEvent.attempts.toLong())
            val lastError: String? = parcelEvent.lastError
            if (lastError == null) {
                statement.bindNull(26)
            } else {
                statement.bindText(26, lastError)
            }
            return
        }
        if (classId == 9) {
            // Binds the 35 porter columns in column-list order. The required text fields
            // personType, docType, docNumber and name sit at 7 to 10.
            val porterEvent = entity as PorterEventEntity
            statement.bindText(1, porterEvent.clientEventId)
            statement.bindText(2, porterEvent.accountId)
            statement.bindText(3, porterEvent.siteId)
            statement.bindText(4, porterEvent.kind)
            statement.bindText(5, porterEvent.visitLocalId)
            val serverVisitId: String? = porterEvent.serverVisitId
            if (serverVisitId == null) {
                statement.bindNull(6)
            } else {
                statement.bindText(6, serverVisitId)
            }
            statement.bindText(7, porterEvent.personType)
            statement.bindText(8, porterEvent.docType)
            statement.bindText(9, porterEvent.docNumber)
            statement.bindText(10, porterEvent.name)
            val unitId: String? = porterEvent.unitId
            if (unitId == null) {
                statement.bindNull(11)
            } else {
                statement.bindText(11, unitId)
            }
            val unitLabel: String? = porterEvent.unitLabel
            if (unitLabel == null) {
                statement.bindNull(12)
            } else {
                statement.bindText(12, unitLabel)
            }
            val blockedEntryId: String? = porterEvent.blockedEntryId
            if (blockedEntryId == null) {
                statement.bindNull(13)
            } else {
                statement.bindText(13, blockedEntryId)
            }
            val blockedNote: String? = porterEvent.blockedNote
            if (blockedNote == null) {
                statement.bindNull(14)
            } else {
                statement.bindText(14, blockedNote)
            }
            statement.bindText(15, porterEvent.capturedAt)
            statement.bindLong(16, porterEvent.createdAtEpochMs)
            statement.bindText(17, porterEvent.syncState)
            statement.bindLong(18, porterEvent.attempts.toLong())
            val lastError: String? = porterEvent.lastError
            if (lastError == null) {
                statement.bindNull(19)
            } else {
                statement.bindText(19, lastError)
            }
            val plate: String? = porterEvent.plate
            if (plate == null) {
                statement.bindNull(20)
            } else {
                statement.bindText(20, plate)
            }
            // outcome at 21 and visitKind at 25 are non-nullable, even though the columns next to
            // them are optional.
            statement.bindText(21, porterEvent.outcome)
            val rejectReason: String? = porterEvent.rejectReason
            if (rejectReason == null) {
                statement.bindNull(22)
            } else {
                statement.bindText(22, rejectReason)
            }
            val invitationId: String? = porterEvent.invitationId
            if (invitationId == null) {
                statement.bindNull(23)
            } else {
                statement.bindText(23, invitationId)
            }
            val accessPointId: String? = porterEvent.accessPointId
            if (accessPointId == null) {
                statement.bindNull(24)
            } else {
                statement.bindText(24, accessPointId)
            }
            statement.bindText(25, porterEvent.visitKind)
            val company: String? = porterEvent.company
            if (company == null) {
                statement.bindNull(26)
            } else {
                statement.bindText(26, company)
            }
            val authorizedBy: String? = porterEvent.authorizedBy
            if (authorizedBy == null) {
                statement.bindNull(27)
            } else {
                statement.bindText(27, authorizedBy)
            }
            val authorizedUnitId: String? = porterEvent.authorizedUnitId
            if (authorizedUnitId == null) {
                statement.bindNull(28)
            } else {
                statement.bindText(28, authorizedUnitId)
            }
            val authorizedResidentId: String? = porterEvent.authorizedResidentId
            if (authorizedResidentId == null) {
                statement.bindNull(29)
            } else {
                statement.bindText(29, authorizedResidentId)
            }
            val authorizedMethod: String? = porterEvent.authorizedMethod
            if (authorizedMethod == null) {
                statement.bindNull(30)
            } else {
                statement.bindText(30, authorizedMethod)
            }
            val destinationArea: String? = porterEvent.destinationArea
            if (destinationArea == null) {
                statement.bindNull(31)
            } else {
                statement.bindText(31, destinationArea)
            }
            val note: String? = porterEvent.note
            if (note == null) {
                statement.bindNull(32)
            } else {
                statement.bindText(32, note)
            }
            // stayMinutes is a nullable Int widened to Long. For example, 90 binds 90L at index
            // 33, and null binds NULL.
            val stayMinutes: Int? = porterEvent.stayMinutes
            if (stayMinutes == null) {
                statement.bindNull(33)
            } else {
                statement.bindLong(33, stayMinutes.toLong())
            }
            // stayAllDay is always bound, as 1 or 0 at index 34. Both stayAllDay = 1 and a
            // stayMinutes value can be stored in the same row.
            val stayAllDayFlag: Int = if (porterEvent.stayAllDay) 1 else 0
            statement.bindLong(34, stayAllDayFlag.toLong())
            // parkingSpace is a nullable Int, widened the same way at the final index, 35.
            val parkingSpace: Int? = porterEvent.parkingSpace
            if (parkingSpace == null) {
                statement.bindNull(35)
            } else {
                statement.bindLong(35, parkingSpace.toLong())
            }
            return
        }
        if (classId == 10) {
            // Binds the 9 position columns. lat and lng are non-nullable here and always bound as
            // REAL, unlike the nullable coordinates in the other rows.
            val position = entity as PositionOutboxEntity
            statement.bindText(1, position.sessionId)
            statement.bindLong(2, position.seq)
            statement.bindDouble(3, position.lat)
            statement.bindDouble(4, position.lng)
            val accuracyM: Double? = position.accuracyM
            if (accuracyM == null) {
                statement.bindNull(5)
            } else {
                statement.bindDouble(5, accuracyM)
            }
            val speedMps: Double? = position.speedMps
            if (speedMps == null) {
                statement.bindNull(6)
            } else {
                statement.bindDouble(6, speedMps)
            }
            val provider: String? = position.provider
            if (provider == null) {
                statement.bindNull(7)
            } else {
                statement.bindText(7, provider)
            }
            statement.bindLong(8, position.recordedAtEpochMs)
            // mocked maps true to 1 and false to 0 at index 9, the last column.
            val mockedFlag: Int = if (position.mocked) 1 else 0
            statement.bindLong(9, mockedFlag.toLong())
            return
        }
        if (classId == 11) {
            // Binds the 10 post order acknowledgement columns. sessionId, lastError, confirmedAt
            // and heldForShiftId are the nullable ones.
            val postOrderAck = entity as PostOrderAckOutboxEntity
            statement.bindText(1, postOrderAck.clientEventId)
            statement.bindText(2, postOrderAck.orderId)
            val sessionId: String? = postOrderAck.sessionId
            if (sessionId == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, sessionId)
            }
            statement.bindLong(4, postOrderAck.createdAtEpochMs)
            statement.bindText(5, postOrderAck.accountId)
            statement.bindText(6, postOrderAck.syncState)
            statement.bindLong(7, postOrderAck.attempts.toLong())
            val lastError: String? = postOrderAck.lastError
            if (lastError == null) {
                statement.bindNull(8)
            } else {
                statement.bindText(8, lastError)
            }
            val confirmedAt: String? = postOrderAck.confirmedAt
            if (confirmedAt == null) {
                statement.bindNull(9)
            } else {
                statement.bindText(9, confirmedAt)
            }
            val heldForShiftId: String? = postOrderAck.heldForShiftId
            if (heldForShiftId == null) {
                statement.bindNull(10)
            } else {
                statement.bindText(10, heldForShiftId)
            }
            return
        }
        if (classId == 12) {
            // Binds the 14 resident request columns. displayName, email and decision are required
            // text, and unitLabel and serverRequestId may be NULL.
            val residentRequest = entity as ResidentRequestEntity
            statement.bindText(1, residentRequest.clientEventId)
            statement.bindText(2, residentRequest.accountId)
            statement.bindText(3, residentRequest.siteId)
            statement.bindText(4, residentRequest.unitId)
            val unitLabel: String? = residentRequest.unitLabel
            if (unitLabel == null) {
                statement.bindNull(5)
            } else {
                statement.bindText(5, unitLabel)
            }
            statement.bindText(6, residentRequest.displayName)
            statement.bindText(7, residentRequest.email)
            statement.bindText(8, residentRequest.capturedAt)
            statement.bindLong(9, residentRequest.createdAtEpochMs)
            val serverRequestId: String? = residentRequest.serverRequestId
            if (serverRequestId == null) {
                statement.bindNull(10)
            } else {
                statement.bindText(10, serverRequestId)
            }
            statement.bindText(11, residentRequest.decision)
            statement.bindText(12, residentRequest.syncState)
            statement.bindLong(13, residentRequest.attempts.toLong())
            val lastError: String? = residentRequest.lastError
            if (lastError == null) {
                statement.bindNull(14)
            } else {
                statement.bindText(14, lastError)
            }
            return
        }
        if (classId == 13) {
            // Binds the 13 SOS alert columns. This row has no syncState column; attempts and
            // lastError are bound at 12 and 13.
            val sosAlert = entity as ResidentSosAlertEntity
            statement.bindText(1, sosAlert.dispatchId)
            statement.bindText(2, sosAlert.accountId)
            statement.bindText(3, sosAlert.siteId)
            val incidentId: String? = sosAlert.incidentId
            if (incidentId == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, incidentId)
            }
            statement.bindText(5, sosAlert.title)
            statement.bindText(6, sosAlert.instructions)
            statement.bindText(7, sosAlert.serverStatus)
            statement.bindLong(8, sosAlert.receivedOnPhoneAtEpochMs)
            // receiptConfirmed maps true to 1 and false to 0 at index 9. The ack time and text
            // that follow stay NULL until set.
            val receiptConfirmedFlag: Int = if (sosAlert.receiptConfirmed) 1 else 0
            statement.bindLong(9, receiptConfirmedFlag.toLong())
            val ackCapturedAtEpochMs: Long? = sosAlert.ackCapturedAtEpochMs
            if (ackCapturedAtEpochMs == null) {
                statement.bindNull(10)
            } else {
                statement.bindLong(10, ackCapturedAtEpochMs)
            }
            val ackConfirmedAt: String? = sosAlert.ackConfirmedAt
            if (ackConfirmedAt == null) {
                statement.bindNull(11)
            } else {
                statement.bindText(11, ackConfirmedAt)
            }
            statement.bindLong(12, sosAlert.attempts.toLong())
            val lastError: String? = sosAlert.lastError
            if (lastError == null) {
                statement.bindNull(13)
            } else {
                statement.bindText(13, lastError)
            }
            return
        }
        if (classId == 14) {
            // Binds the 9 SOS details columns. Only sosServerId and lastError may be NULL.
            val sosDetails = entity as SosDetailsOutboxEntity
            statement.bindText(1, sosDetails.id)
            statement.bindText(2, sosDetails.accountId)
            statement.bindText(3, sosDetails.sosClientEventId)
            val sosServerId: String? = sosDetails.sosServerId
            if (sosServerId == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, sosServerId)
            }
            statement.bindText(5, sosDetails.details)
            statement.bindText(6, sosDetails.capturedAt)
            statement.bindLong(7, sosDetails.createdAtEpochMs)
            statement.bindLong(8, sosDetails.attempts.toLong())
            val lastError: String? = sosDetails.lastError
            if (lastError == null) {
                statement.bindNull(9)
            } else {
                statement.bindText(9, lastError)
            }
            return
        }
        if (classId == 15) {
            // Binds the 5 task columns; photoUri at 3 is the only nullable value.
            val task = entity as TaskOutboxEntity
            statement.bindText(1, task.clientEventId)
            statement.bindText(2, task.instanceId)
            val photoUri: String? = task.photoUri
            if (photoUri == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, photoUri)
            }
            statement.bindLong(4, task.createdAtEpochMs)
            statement.bindText(5, task.accountId)
            return
        }
        if (classId == 16) {
            // Delegates to bindThreadMessage, which writes the 31 message columns.
            bindThreadMessage(statement, entity)
            return
        }
        // Any classId not handled above lands here and binds a ThreadMessageRow exactly as
        // bindThreadMessage does, matching the REPLACE fallback query. The two bodies must stay
        // identical in order and types.
        val row = entity as ThreadMessageRow
        statement.bindText(1, row.localId)
        statement.bindText(2, row.accountId)
        statement.bindText(3, row.threadKey)
        val serverId: String? = row.serverId
        if (serverId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, serverId)
        }
        val seq: Long? = row.seq
        if (seq == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, seq)
        }
        statement.bindText(6, row.fromSide)
        val authorName: String? = row.authorName
        if (authorName == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, authorName)
        }
        statement.bindText(8, row.kind)
        statement.bindText(9, row.body)
        val quick: String? = row.quick
        if (quick == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, quick)
        }
        val mediaId: String? = row.mediaId
        if (mediaId == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, mediaId)
        }
        val mediaClientId: String? = row.mediaClientId
        if (mediaClientId == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, mediaClientId)
        }
        val dutySessionId: String? = row.dutySessionId
        if (dutySessionId == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, dutySessionId)
        }
        statement.bindText(14, row.capturedAt)
        statement.bindLong(15, row.capturedAtEpochMs)
        val createdAt: String? = row.createdAt
        if (createdAt == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, createdAt)
        }
        statement.bindText(17, row.state)
        statement.bindLong(18, row.attempts.toLong())
        val lastError: String? = row.lastError
        if (lastError == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, lastError)
        }
        val replyToSeq: Long? = row.replyToSeq
        if (replyToSeq == null) {
            statement.bindNull(20)
        } else {
            statement.bindLong(20, replyToSeq)
        }
        val replyFrom: String? = row.replyFrom
        if (replyFrom == null) {
            statement.bindNull(21)
        } else {
            statement.bindText(21, replyFrom)
        }
        val replyPreview: String? = row.replyPreview
        if (replyPreview == null) {
            statement.bindNull(22)
        } else {
            statement.bindText(22, replyPreview)
        }
        val deletedFlag: Int = if (row.deleted) 1 else 0
        statement.bindLong(23, deletedFlag.toLong())
        statement.bindText(24, row.reactions)
        val editedAt: String? = row.editedAt
        if (editedAt == null) {
            statement.bindNull(25)
        } else {
            statement.bindText(25, editedAt)
        }
        val lat: Double? = row.lat
        if (lat == null) {
            statement.bindNull(26)
        } else {
            statement.bindDouble(26, lat)
        }
        val lng: Double? = row.lng
        if (lng == null) {
            statement.bindNull(27)
        } else {
            statement.bindDouble(27, lng)
        }
        val accuracyM: Double? = row.accuracyM
        if (accuracyM == null) {
            statement.bindNull(28)
        } else {
            statement.bindDouble(28, accuracyM)
        }
        val forwardedFlag: Int = if (row.forwarded) 1 else 0
        statement.bindLong(29, forwardedFlag.toLong())
        val durationMs: Long? = row.durationMs
        if (durationMs == null) {
            statement.bindNull(30)
        } else {
            statement.bindLong(30, durationMs)
        }
        val waveform: String? = row.waveform
        if (waveform == null) {
            statement.bindNull(31)
        } else {
            statement.bindText(31, waveform)
        }
    }

    /**
     * Writes one row and reports nothing back. A null entity returns immediately without touching
     * the connection, so the caller cannot tell a skipped row from a stored one.
     */
    public fun insert(connection: SQLiteConnection, entity: Any?) {
        if (entity == null) {
            return
        }
        // The statement is prepared again on every call from freshly built text. Rows written one
        // after another each pay for a prepare and a close.
        val statement: SQLiteStatement = connection.prepare(createQuery())
        // use closes the statement even if bind or step throws, for example on a
        // ClassCastException or an ABORT conflict. The exception then propagates to the caller.
        statement.use {
            bind(statement, entity)
            // A single step runs the insert. Its Boolean result is ignored, because an INSERT
            // produces no result rows to read.
            statement.step()
        }
    }

    /**
     * Writes one row and returns its SQLite rowid, or -1 when the entity is null or the statement
     * changed no row. An ABORT conflict throws instead of returning -1.
     */
    public fun insertAndReturnId(connection: SQLiteConnection, entity: Any?): Long {
        if (entity == null) {
            return -1
        }
        // The insert runs exactly as in insert, and the statement is closed before the change
        // count is read.
        val statement: SQLiteStatement = connection.prepare(createQuery())
        statement.use {
            bind(statement, entity)
            statement.step()
        }
        // getTotalChangedRows asks the same connection how many rows the statement just run
        // changed. An IGNORE insert that hit a conflict reports 0, so -1 is returned instead of a
        // rowid left over from an earlier insert on this connection.
        if (getTotalChangedRows(connection) == 0) {
            return -1
        }
        // last_insert_rowid reports the rowid of the most recent successful insert on this
        // connection, so it must run on the same connection and right after the insert. For
        // REPLACE, the value is the rowid of the newly inserted row.
        val rowIdStatement: SQLiteStatement = connection.prepare("SELECT last_insert_rowid()")
        rowIdStatement.use {
            rowIdStatement.step()
            // Returning inside use still closes the statement first, after the value has been read
            // from column 0.
            return rowIdStatement.getLong(0)
        }
    }
}
