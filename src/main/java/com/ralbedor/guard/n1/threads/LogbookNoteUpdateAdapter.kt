/*
 * Writes one entity back to its SQLite table, matched by its key column, for one of nine tables
 * chosen by the constructor's classId. handle picks the UPDATE text for that classId, prepares it
 * on the caller's connection, has bind fill every placeholder from the entity, runs the statement
 * once and closes it. bind and the SQL in handle must agree column for column: each branch binds
 * the SET columns in the order the SQL lists them, then binds the key column again for the WHERE
 * clause. The only state is classId, a val fixed at construction, so one instance always targets
 * the same table and entity type.
 */
package com.ralbedor.guard.n1.threads

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.ralbedor.guard.n1.outbox.HouseholdEditEntity
import com.ralbedor.guard.n1.outbox.LogbookEditEntity
import com.ralbedor.guard.n1.outbox.LogbookEventEntity
import com.ralbedor.guard.n1.outbox.LogbookNoteEntity
import com.ralbedor.guard.n1.outbox.MediaOutboxEntity
import com.ralbedor.guard.n1.outbox.ParcelEventEntity
import com.ralbedor.guard.n1.outbox.PorterEventEntity
import com.ralbedor.guard.n1.outbox.ResidentRequestEntity

// classId selects the table and entity type this update adapter handles.
class LogbookNoteUpdateAdapter(val classId: Int) {
    /**
     * Fills every placeholder of the UPDATE that handle prepared for the same classId, so it
     * expects a statement built from that SQL and an entity of the matching type. Indexes are
     * 1-based and follow the SQL's column order. Nullable properties go to bindNull when absent.
     * Booleans become 1 or 0 through bindLong. Int properties are widened with toLong before
     * bindLong.
     */
    fun bind(statement: SQLiteStatement, entity: Any) {
        // The branch is chosen by classId, the same value handle uses to pick the SQL. Any value
        // other than 0 to 7 falls through to the resident request branch, so an unexpected classId
        // still binds rather than failing here.
        when (classId) {
            // classId 0 writes a ThreadMessageRow to thread_messages, keyed by localId. The SQL
            // has 31 SET columns plus the key, so this branch makes 32 binds.
            0 -> {
                // The unchecked `as` cast throws ClassCastException before anything is bound if
                // the entity is not a ThreadMessageRow. The same holds for every branch below with
                // its own entity type.
                val row = entity as ThreadMessageRow
                // localId is bound here as the new value of the key column and again as the last
                // index for the WHERE clause. The row is therefore rewritten in place, and this
                // update never changes its key.
                statement.bindText(1, row.localId)
                statement.bindText(2, row.accountId)
                statement.bindText(3, row.threadKey)
                // The pattern for every optional column: read the property into a local, so the
                // null check and the bind see one value, then bind NULL or the value at the same
                // index. Each index is bound exactly once either way, so later indexes never shift
                // when a value is missing.
                val serverId: String? = row.serverId
                if (serverId == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, serverId)
                }
                // A null seq is stored as NULL rather than 0, so a stored 0 always means the
                // property held 0.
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
                // capturedAt (text) and capturedAtEpochMs (Long) are both non-null and written
                // side by side. Nothing here checks that they describe the same moment.
                statement.bindText(14, row.capturedAt)
                statement.bindLong(15, row.capturedAtEpochMs)
                val createdAt: String? = row.createdAt
                if (createdAt == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindText(16, createdAt)
                }
                statement.bindText(17, row.state)
                // attempts is an Int widened to Long for bindLong. The value is unchanged, since
                // every Int fits in a Long.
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
                // deleted is stored as 1 or 0. For example, deleted = true binds 1 at index 23.
                val deletedFlag: Int = if (row.deleted) 1 else 0
                statement.bindLong(23, deletedFlag.toLong())
                // reactions is non-null text and is written as-is, so this adapter never stores
                // NULL in that column.
                statement.bindText(24, row.reactions)
                val editedAt: String? = row.editedAt
                if (editedAt == null) {
                    statement.bindNull(25)
                } else {
                    statement.bindText(25, editedAt)
                }
                // lat, lng and accuracyM are each bound with bindDouble when present and nulled
                // independently. A row can hold lat without lng if the entity does.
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
                // forwarded, like deleted, becomes 1 or 0, here at index 29.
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
                // This last bind feeds `WHERE localId = ?`. Without it the placeholder would stay
                // NULL, and `localId = NULL` matches no row, so the update would silently change
                // nothing.
                statement.bindText(32, row.localId)
            }
            // household_edit_outbox, keyed by clientId: 14 SET columns, then the key again at 15.
            1 -> {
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
                // A null confirmedAtEpochMs binds NULL at 14, so the column never receives a 0
                // timestamp in its place.
                val confirmedAtEpochMs: Long? = householdEdit.confirmedAtEpochMs
                if (confirmedAtEpochMs == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindLong(14, confirmedAtEpochMs)
                }
                // clientId again, for `WHERE clientId = ?`.
                statement.bindText(15, householdEdit.clientId)
            }
            // logbook_edit_outbox is keyed by serverEntryId rather than a client id. It is the
            // shortest branch: 8 SET columns, then the key at 9.
            2 -> {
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
                // If no stored row has this serverEntryId, the UPDATE matches nothing. An UPDATE
                // with no matching row is not an error in SQLite, so the call still succeeds.
                statement.bindText(9, logbookEdit.serverEntryId)
            }
            // logbook_event_outbox, keyed by clientEventId: 20 SET columns, then the key at 21.
            3 -> {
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
                // capturedAt is text and createdAtEpochMs is a Long. Both are required and bound
                // without null checks.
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
                // photoPath, photoSha256 and photoSizeBytes are each nulled on their own, so the
                // adapter writes whatever combination the entity holds.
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
                // morePhotos is non-null text and is the last SET column, matching its position at
                // the end of the SQL's SET list.
                statement.bindText(20, logbookEvent.morePhotos)
                // clientEventId again, for `WHERE clientEventId = ?`.
                statement.bindText(21, logbookEvent.clientEventId)
            }
            // logbook_note_outbox, keyed by clientEventId: 12 SET columns, then the key at 13.
            4 -> {
                val logbookNote = entity as LogbookNoteEntity
                statement.bindText(1, logbookNote.clientEventId)
                statement.bindText(2, logbookNote.accountId)
                // entryClientEventId at 3 is required text, while serverEntryId at 4 may be NULL.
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
                // clientEventId again, for the WHERE clause.
                statement.bindText(13, logbookNote.clientEventId)
            }
            // media_outbox, keyed by clientMediaId: 18 SET columns, then the key at 19.
            5 -> {
                val media = entity as MediaOutboxEntity
                statement.bindText(1, media.clientMediaId)
                statement.bindText(2, media.accountId)
                val incidentClientEventId: String? = media.incidentClientEventId
                if (incidentClientEventId == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, incidentClientEventId)
                }
                // isSos becomes 1 or 0 at index 4.
                val isSosFlag: Int = if (media.isSos) 1 else 0
                statement.bindLong(4, isSosFlag.toLong())
                // localFilePath, sha256, sizeBytes and mimeType are required and bound directly,
                // so a media row always carries all four.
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
                // uploadUrlExpiresAtEpochMs is nullable and bound as a Long when present. Its null
                // check is independent of whether uploadUrl at 13 is null.
                val uploadUrlExpiresAtEpochMs: Long? =
                    media.uploadUrlExpiresAtEpochMs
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
                statement.bindLong(16, media.createdAtEpochMs)
                statement.bindText(17, media.siteId)
                val linkPath: String? = media.linkPath
                if (linkPath == null) {
                    statement.bindNull(18)
                } else {
                    statement.bindText(18, linkPath)
                }
                // clientMediaId again, for `WHERE clientMediaId = ?`.
                statement.bindText(19, media.clientMediaId)
            }
            // parcel_event_outbox, keyed by clientEventId: 26 SET columns, then the key at 27.
            // parcelLocalId, unitId and carrier are required text. Most collector and courier
            // fields may be NULL.
            6 -> {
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
                // courierRefused is the only Boolean in this branch and becomes 1 or 0 at index
                // 19.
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
                // capturedAt, createdAtEpochMs, syncState and attempts are all required, so
                // indexes 22 to 25 always receive a value.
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
                // clientEventId again at 27, for the WHERE clause.
                statement.bindText(27, parcelEvent.clientEventId)
            }
            // porter_event_outbox is the widest branch: 35 SET columns, then the key at 36, keyed
            // by clientEventId.
            7 -> {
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
                // stayMinutes and parkingSpace are nullable Int values, widened to Long when
                // present and NULL otherwise. For example, stayMinutes = 90 binds 90 at 33, and
                // stayMinutes = null binds NULL there.
                val stayMinutes: Int? = porterEvent.stayMinutes
                if (stayMinutes == null) {
                    statement.bindNull(33)
                } else {
                    statement.bindLong(33, stayMinutes.toLong())
                }
                // stayAllDay is a non-null Boolean stored as 1 or 0 at 34. It is separate from
                // stayMinutes, so both can be set at once.
                val stayAllDayFlag: Int = if (porterEvent.stayAllDay) 1 else 0
                statement.bindLong(34, stayAllDayFlag.toLong())
                val parkingSpace: Int? = porterEvent.parkingSpace
                if (parkingSpace == null) {
                    statement.bindNull(35)
                } else {
                    statement.bindLong(35, parkingSpace.toLong())
                }
                // clientEventId again at 36, for the WHERE clause.
                statement.bindText(36, porterEvent.clientEventId)
            }
            else -> {
                // Reached for classId 8 and any other value outside 0 to 7. The cast throws
                // ClassCastException unless the entity is a ResidentRequestEntity.
                val residentRequest = entity as ResidentRequestEntity
                // resident_request_outbox, keyed by clientEventId: 14 SET columns, then the key at
                // 15.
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
                // clientEventId again, for `WHERE clientEventId = ?`.
                statement.bindText(15, residentRequest.clientEventId)
            }
        }
    }

    /**
     * Runs one UPDATE for a single entity on the caller's connection. The method opens no
     * transaction of its own, so any transaction the caller holds on this connection covers the
     * write.
     */
    fun handle(connection: SQLiteConnection, entity: Any?) {
        // A null entity returns before any SQL is prepared, so nothing is touched and no error is
        // raised. The check must come first because bind would cast the null with `as` to a
        // non-null type and throw.
        if (entity == null) {
            return
        }
        // The SQL is chosen from classId with the same mapping bind uses, including the else
        // branch for every other value. Each statement rewrites all mapped columns, not only
        // changed ones, so every property of the entity overwrites the stored value.
        val sql: String = when (classId) {
                // UPDATE OR ABORT means that on a constraint violation SQLite stops this
                // statement, undoes its change and reports an error, which surfaces when step
                // runs. trimIndent strips the common leading whitespace and the blank first and
                // last lines of the raw string.
                0 -> """
            UPDATE OR ABORT `thread_messages` SET `localId` = ?,`accountId` = ?,`threadKey` = ?,`serverId` = ?,`seq` = ?,`fromSide` = ?,`authorName` = ?,`kind` = ?,`body` = ?,`quick` = ?,`mediaId` = ?,`mediaClientId` = ?,`dutySessionId` = ?,`capturedAt` = ?,`capturedAtEpochMs` = ?,`createdAt` = ?,`state` = ?,`attempts` = ?,`lastError` = ?,`replyToSeq` = ?,`replyFrom` = ?,`replyPreview` = ?,`deleted` = ?,`reactions` = ?,`editedAt` = ?,`lat` = ?,`lng` = ?,`accuracyM` = ?,`forwarded` = ?,`durationMs` = ?,`waveform` = ? WHERE `localId` = ?
        """.trimIndent()
                // Column order here must stay identical to bind's branch 1. Adding a column means
                // adding it in both places and moving the trailing key bind up by one index.
                1 -> """
            UPDATE OR ABORT `household_edit_outbox` SET `clientId` = ?,`accountId` = ?,`siteId` = ?,`unitId` = ?,`op` = ?,`itemRef` = ?,`fieldsJson` = ?,`previousJson` = ?,`createdAtEpochMs` = ?,`syncState` = ?,`attempts` = ?,`lastError` = ?,`serverItemId` = ?,`confirmedAtEpochMs` = ? WHERE `clientId` = ?
        """.trimIndent()
                // serverEntryId is both the first SET column and the WHERE key, matching bind's
                // branch 2, which binds it at 1 and 9.
                2 -> """
            UPDATE OR ABORT `logbook_edit_outbox` SET `serverEntryId` = ?,`accountId` = ?,`title` = ?,`body` = ?,`createdAtEpochMs` = ?,`syncState` = ?,`attempts` = ?,`lastError` = ? WHERE `serverEntryId` = ?
        """.trimIndent()
                // Twenty SET columns ending in heldForShiftId and morePhotos, matching bind's
                // branch 3 index for index.
                3 -> """
            UPDATE OR ABORT `logbook_event_outbox` SET `clientEventId` = ?,`accountId` = ?,`siteId` = ?,`dutySessionId` = ?,`entryType` = ?,`title` = ?,`body` = ?,`capturedAt` = ?,`createdAtEpochMs` = ?,`photoPath` = ?,`photoSha256` = ?,`photoSizeBytes` = ?,`clientMediaId` = ?,`mediaId` = ?,`serverEntryId` = ?,`syncState` = ?,`attempts` = ?,`lastError` = ?,`heldForShiftId` = ?,`morePhotos` = ? WHERE `clientEventId` = ?
        """.trimIndent()
                // Twelve SET columns, then the key, matching bind's branch 4 from clientEventId at
                // 1 to clientEventId at 13.
                4 -> """
            UPDATE OR ABORT `logbook_note_outbox` SET `clientEventId` = ?,`accountId` = ?,`entryClientEventId` = ?,`serverEntryId` = ?,`kind` = ?,`body` = ?,`occurredAt` = ?,`createdAtEpochMs` = ?,`serverNoteId` = ?,`syncState` = ?,`attempts` = ?,`lastError` = ? WHERE `clientEventId` = ?
        """.trimIndent()
                // This SQL has 19 placeholders, so bind must stop at 19 with clientMediaId.
                // Binding a 20th index would be rejected as out of range, and skipping one would
                // leave that placeholder NULL.
                5 -> """
            UPDATE OR ABORT `media_outbox` SET `clientMediaId` = ?,`accountId` = ?,`incidentClientEventId` = ?,`isSos` = ?,`localFilePath` = ?,`capturedAtEpochMs` = ?,`sha256` = ?,`sizeBytes` = ?,`mimeType` = ?,`state` = ?,`attempts` = ?,`mediaId` = ?,`uploadUrl` = ?,`uploadUrlExpiresAtEpochMs` = ?,`lastError` = ?,`createdAtEpochMs` = ?,`siteId` = ?,`linkPath` = ? WHERE `clientMediaId` = ?
        """.trimIndent()
                // Twenty-six SET columns, then the key. courierRefused is the only column bind
                // fills with a 1 or 0 flag.
                6 -> """
            UPDATE OR ABORT `parcel_event_outbox` SET `clientEventId` = ?,`accountId` = ?,`siteId` = ?,`kind` = ?,`parcelLocalId` = ?,`serverParcelId` = ?,`unitId` = ?,`unitLabel` = ?,`carrier` = ?,`tracking` = ?,`collectorName` = ?,`collectorRut` = ?,`collectorNote` = ?,`courierName` = ?,`courierRut` = ?,`courierCompany` = ?,`courierCompanyOther` = ?,`courierIdMethod` = ?,`courierRefused` = ?,`labelRecipientName` = ?,`matchedPersonId` = ?,`capturedAt` = ?,`createdAtEpochMs` = ?,`syncState` = ?,`attempts` = ?,`lastError` = ? WHERE `clientEventId` = ?
        """.trimIndent()
                // Lists the same 35 columns in the same order as bind's porter branch.
                // stayMinutes, stayAllDay and parkingSpace are the last three before the key.
                7 -> """
            UPDATE OR ABORT `porter_event_outbox` SET `clientEventId` = ?,`accountId` = ?,`siteId` = ?,`kind` = ?,`visitLocalId` = ?,`serverVisitId` = ?,`personType` = ?,`docType` = ?,`docNumber` = ?,`name` = ?,`unitId` = ?,`unitLabel` = ?,`blockedEntryId` = ?,`blockedNote` = ?,`capturedAt` = ?,`createdAtEpochMs` = ?,`syncState` = ?,`attempts` = ?,`lastError` = ?,`plate` = ?,`outcome` = ?,`rejectReason` = ?,`invitationId` = ?,`accessPointId` = ?,`visitKind` = ?,`company` = ?,`authorizedBy` = ?,`authorizedUnitId` = ?,`authorizedResidentId` = ?,`authorizedMethod` = ?,`destinationArea` = ?,`note` = ?,`stayMinutes` = ?,`stayAllDay` = ?,`parkingSpace` = ? WHERE `clientEventId` = ?
        """.trimIndent()
                else -> """
            UPDATE OR ABORT `resident_request_outbox` SET `clientEventId` = ?,`accountId` = ?,`siteId` = ?,`unitId` = ?,`unitLabel` = ?,`displayName` = ?,`email` = ?,`capturedAt` = ?,`createdAtEpochMs` = ?,`serverRequestId` = ?,`decision` = ?,`syncState` = ?,`attempts` = ?,`lastError` = ? WHERE `clientEventId` = ?
        """.trimIndent()
            }
        // prepare compiles the chosen SQL on this connection. The statement belongs to this call
        // only and is closed by use below.
        val statement: SQLiteStatement = connection.prepare(sql)
        // use closes the statement when the block ends, whether step returns or throws, so a
        // failing UPDATE does not leave a prepared statement open on the connection.
        statement.use {
            // Binding must happen after prepare and before step. bind assumes the placeholders of
            // the SQL just chosen for the same classId.
            bind(statement, entity)
            // step runs the UPDATE once. Zero matching rows is not an error: the call returns
            // normally and nothing changes.
            statement.step()
        }
        // Called after use has closed the statement, on the same connection, so it sees the state
        // left by this UPDATE.
        getTotalChangedRows(connection)
    }
}
