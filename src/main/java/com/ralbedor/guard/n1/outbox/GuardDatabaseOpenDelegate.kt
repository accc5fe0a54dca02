/*
 * Builds, removes and checks the SQLite schema of a Room database with eighteen tables: many event
 * outboxes, SOS alert and SOS detail records, and message threads with their messages. The library
 * calls createAllTables on a new file, onPreMigrate before migrations, onValidateSchema after them
 * and onOpen once the file is open. createAllTables builds every table and index and stores the
 * identity hash in room_master_table. dropAllTables removes the same eighteen tables, and
 * onValidateSchema compares each live table with a description built in code, stopping at the
 * first mismatch. A table, column, default or index changed in one method must be changed in the
 * others too. The held database is used only by onOpen.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.RoomOpenDelegate
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** Creates, drops and validates the schema of the guard outbox database. */
class GuardDatabaseOpenDelegate(private val database: GuardDatabase_Impl) : RoomOpenDelegate(36, "db9adb85b30aaf59c8b63b1655be3a04", "23066866575c7f6b70ac3d0f5dc015e2") {
    /**
     * Runs only when the database file is first created. Every statement uses IF NOT EXISTS, so
     * running it over existing tables adds nothing and raises no error. It also leaves an existing
     * table as it is, even if its columns differ; only onValidateSchema detects that. The column
     * lists here must match the descriptions in onValidateSchema: name, type, NOT NULL, primary
     * key and DEFAULT clause.
     */
    public override fun createAllTables(connection: SQLiteConnection) {
        // clientEventId is the sole primary key, so each client event id can appear once in this
        // table. syncState starts at 'PENDING' and attempts at 0 when an insert leaves them out.
        // action starts at 'mark'. lat, lng and accuracyM are nullable REAL columns, so a row can
        // be stored without a location.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `checkpoint_outbox` (`clientEventId` TEXT NOT NULL, `runId` TEXT, `localPatrolId` TEXT NOT NULL, `checkpointId` TEXT NOT NULL, `qrPayload` TEXT, `nfcUid` TEXT, `lat` REAL, `lng` REAL, `answersJson` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `kind` TEXT NOT NULL, `accountId` TEXT NOT NULL, `syncState` TEXT NOT NULL DEFAULT 'PENDING', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, `action` TEXT NOT NULL DEFAULT 'mark', `reason` TEXT, `accuracyM` REAL, `fixRecordedAtEpochMs` INTEGER, `heldForShiftId` TEXT, PRIMARY KEY(`clientEventId`))")
        // Same single-column key on clientEventId as the checkpoint table. Defaults are 'PENDING'
        // for syncState and 0 for attempts. sosConfirmed also defaults to 0, but photoAttached has
        // no default. An insert that leaves out photoAttached is rejected, because the column is
        // NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `incident_outbox` (`clientEventId` TEXT NOT NULL, `endpointKind` TEXT NOT NULL, `siteId` TEXT NOT NULL, `title` TEXT NOT NULL, `notes` TEXT NOT NULL, `dutySessionId` TEXT, `severity` TEXT NOT NULL, `kind` TEXT NOT NULL, `lat` REAL, `lng` REAL, `nfcOrQrPayload` TEXT, `photoUrl` TEXT, `photoBase64` TEXT, `photoAttached` INTEGER NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `localEvidencePath` TEXT, `accountId` TEXT NOT NULL, `sosConfirmed` INTEGER NOT NULL DEFAULT 0, `syncState` TEXT NOT NULL DEFAULT 'PENDING', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, `typeKey` TEXT, `heldForShiftId` TEXT, PRIMARY KEY(`clientEventId`))")
        // The smallest of the 'PENDING'-default outboxes. orderId is required, while sessionId and
        // confirmedAt may be null. heldForShiftId appears here, as it does in the checkpoint,
        // incident and logbook event tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `post_order_ack_outbox` (`clientEventId` TEXT NOT NULL, `orderId` TEXT NOT NULL, `sessionId` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `accountId` TEXT NOT NULL, `syncState` TEXT NOT NULL DEFAULT 'PENDING', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, `confirmedAt` TEXT, `heldForShiftId` TEXT, PRIMARY KEY(`clientEventId`))")
        // Keyed on clientMediaId rather than clientEventId. It tracks progress in a `state` column
        // with no default, not in syncState. attempts is also NOT NULL with no default here, so
        // every insert must supply both state and attempts. siteId is the only column that gained
        // a default ('').
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_outbox` (`clientMediaId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `incidentClientEventId` TEXT, `isSos` INTEGER NOT NULL, `localFilePath` TEXT NOT NULL, `capturedAtEpochMs` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `mimeType` TEXT NOT NULL, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `mediaId` TEXT, `uploadUrl` TEXT, `uploadUrlExpiresAtEpochMs` INTEGER, `lastError` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `siteId` TEXT NOT NULL DEFAULT '', `linkPath` TEXT, PRIMARY KEY(`clientMediaId`))")
        // The column order (accountId, state, isSos, createdAtEpochMs) lets SQLite use this index
        // for lookups that fix accountId, or accountId plus state, optionally narrowed by isSos
        // and ordered by creation time. A lookup on state alone cannot use it. The index follows
        // its table because SQLite rejects CREATE INDEX on a table that does not exist yet.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_outbox_account_state` ON `media_outbox` (`accountId`, `state`, `isSos`, `createdAtEpochMs`)")
        // Composite primary key (sessionId, seq). Rows ("s1", 1), ("s1", 2) and ("s2", 1) can
        // coexist, but a second ("s1", 1) breaks the key. lat and lng are NOT NULL here, unlike in
        // the checkpoint outbox. This table has no syncState, attempts or lastError column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `position_outbox` (`sessionId` TEXT NOT NULL, `seq` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `accuracyM` REAL, `speedMps` REAL, `provider` TEXT, `recordedAtEpochMs` INTEGER NOT NULL, `mocked` INTEGER NOT NULL, PRIMARY KEY(`sessionId`, `seq`))")
        // A single-column index on recordedAtEpochMs. It serves range or ordering queries by time
        // across all sessions, which the (sessionId, seq) key cannot serve on its own.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_position_outbox_recordedAtEpochMs` ON `position_outbox` (`recordedAtEpochMs`)")
        // A clock event needs a location: lat, lng and mocked are all NOT NULL. overrideReason is
        // the one optional field besides nothing else. The table has no syncState, attempts or
        // lastError column, and it has no index beyond its primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clock_event_outbox` (`clientEventId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `localSessionId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `mocked` INTEGER NOT NULL, `overrideReason` TEXT, `createdAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`clientEventId`))")
        // The narrowest table: five columns and no defaults, with only photoUri nullable. The
        // table has no retry bookkeeping columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `task_outbox` (`clientEventId` TEXT NOT NULL, `instanceId` TEXT NOT NULL, `photoUri` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `accountId` TEXT NOT NULL, PRIMARY KEY(`clientEventId`))")
        // The widest outbox, with 35 columns. syncState defaults to 'LOCAL' here, not 'PENDING'.
        // outcome defaults to 'admitted', visitKind to 'visit', and stayAllDay and attempts to 0.
        // stayMinutes and parkingSpace are nullable integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `porter_event_outbox` (`clientEventId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `kind` TEXT NOT NULL, `visitLocalId` TEXT NOT NULL, `serverVisitId` TEXT, `personType` TEXT NOT NULL, `docType` TEXT NOT NULL, `docNumber` TEXT NOT NULL, `name` TEXT NOT NULL, `unitId` TEXT, `unitLabel` TEXT, `blockedEntryId` TEXT, `blockedNote` TEXT, `capturedAt` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `syncState` TEXT NOT NULL DEFAULT 'LOCAL', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, `plate` TEXT, `outcome` TEXT NOT NULL DEFAULT 'admitted', `rejectReason` TEXT, `invitationId` TEXT, `accessPointId` TEXT, `visitKind` TEXT NOT NULL DEFAULT 'visit', `company` TEXT, `authorizedBy` TEXT, `authorizedUnitId` TEXT, `authorizedResidentId` TEXT, `authorizedMethod` TEXT, `destinationArea` TEXT, `note` TEXT, `stayMinutes` INTEGER, `stayAllDay` INTEGER NOT NULL DEFAULT 0, `parkingSpace` INTEGER, PRIMARY KEY(`clientEventId`))")
        // The index is ordered by (accountId, siteId, createdAtEpochMs). Listing one account's
        // rows for one site in creation order can use it without sorting. The parcel, resident
        // request and logbook event tables repeat the same three-column pattern.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_porter_event_outbox_account_site` ON `porter_event_outbox` (`accountId`, `siteId`, `createdAtEpochMs`)")
        // Several columns carry an explicit DEFAULT NULL. This matters to validation: those
        // columns expect the literal default NULL, while tracking and collectorName carry no
        // default at all. courierRefused is the only non-null flag, with a default of 0. syncState
        // defaults to 'LOCAL'.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `parcel_event_outbox` (`clientEventId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `kind` TEXT NOT NULL, `parcelLocalId` TEXT NOT NULL, `serverParcelId` TEXT, `unitId` TEXT NOT NULL, `unitLabel` TEXT, `carrier` TEXT NOT NULL, `tracking` TEXT, `collectorName` TEXT, `collectorRut` TEXT DEFAULT NULL, `collectorNote` TEXT DEFAULT NULL, `courierName` TEXT DEFAULT NULL, `courierRut` TEXT DEFAULT NULL, `courierCompany` TEXT DEFAULT NULL, `courierCompanyOther` TEXT DEFAULT NULL, `courierIdMethod` TEXT DEFAULT NULL, `courierRefused` INTEGER NOT NULL DEFAULT 0, `labelRecipientName` TEXT DEFAULT NULL, `matchedPersonId` TEXT DEFAULT NULL, `capturedAt` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `syncState` TEXT NOT NULL DEFAULT 'LOCAL', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, PRIMARY KEY(`clientEventId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_parcel_event_outbox_account_site` ON `parcel_event_outbox` (`accountId`, `siteId`, `createdAtEpochMs`)")
        // displayName and email are both required. decision defaults to 'pending' (lower case),
        // which is separate from syncState's 'LOCAL' default. serverRequestId stays nullable until
        // it is filled in.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `resident_request_outbox` (`clientEventId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `unitId` TEXT NOT NULL, `unitLabel` TEXT, `displayName` TEXT NOT NULL, `email` TEXT NOT NULL, `capturedAt` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `serverRequestId` TEXT, `decision` TEXT NOT NULL DEFAULT 'pending', `syncState` TEXT NOT NULL DEFAULT 'LOCAL', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, PRIMARY KEY(`clientEventId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_resident_request_outbox_account_site` ON `resident_request_outbox` (`accountId`, `siteId`, `createdAtEpochMs`)")
        // The photo columns (photoPath, photoSha256, photoSizeBytes, clientMediaId, mediaId) are
        // all nullable, so an entry can exist without a photo. morePhotos is NOT NULL and defaults
        // to the text '[]'.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `logbook_event_outbox` (`clientEventId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `dutySessionId` TEXT, `entryType` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `capturedAt` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `photoPath` TEXT, `photoSha256` TEXT, `photoSizeBytes` INTEGER, `clientMediaId` TEXT, `mediaId` TEXT, `serverEntryId` TEXT, `syncState` TEXT NOT NULL DEFAULT 'LOCAL', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, `heldForShiftId` TEXT, `morePhotos` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`clientEventId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_logbook_event_outbox_account_site` ON `logbook_event_outbox` (`accountId`, `siteId`, `createdAtEpochMs`)")
        // Each note carries entryClientEventId, which is required, and serverEntryId, which is
        // optional. A note can therefore be linked to a logbook entry by its client id before any
        // server id exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `logbook_note_outbox` (`clientEventId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `entryClientEventId` TEXT NOT NULL, `serverEntryId` TEXT, `kind` TEXT NOT NULL, `body` TEXT NOT NULL, `occurredAt` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `serverNoteId` TEXT, `syncState` TEXT NOT NULL DEFAULT 'LOCAL', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, PRIMARY KEY(`clientEventId`))")
        // The index covers (accountId, entryClientEventId), matching a lookup of one account's
        // notes for one entry. It does not include createdAtEpochMs, so ordering by time needs a
        // sort.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_logbook_note_outbox_account_entry` ON `logbook_note_outbox` (`accountId`, `entryClientEventId`)")
        // Keyed on serverEntryId alone. At most one row per server entry can exist, and a second
        // edit for the same entry conflicts with the first. How that conflict resolves depends on
        // the inserting code. The table has no index besides the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `logbook_edit_outbox` (`serverEntryId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `syncState` TEXT NOT NULL DEFAULT 'LOCAL', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, PRIMARY KEY(`serverEntryId`))")
        // Keyed on clientId. op is required, and itemRef, fieldsJson and previousJson are all
        // nullable text. confirmedAtEpochMs and serverItemId are nullable too. Its index stops at
        // (accountId, siteId) without a time column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `household_edit_outbox` (`clientId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `unitId` TEXT NOT NULL, `op` TEXT NOT NULL, `itemRef` TEXT, `fieldsJson` TEXT, `previousJson` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `syncState` TEXT NOT NULL DEFAULT 'LOCAL', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, `serverItemId` TEXT, `confirmedAtEpochMs` INTEGER, PRIMARY KEY(`clientId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_household_edit_outbox_account_site` ON `household_edit_outbox` (`accountId`, `siteId`)")
        // Keyed on dispatchId, and it has no syncState column. Its progress lives in
        // receiptConfirmed (default 0), ackCapturedAtEpochMs, ackConfirmedAt, attempts and
        // lastError.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `resident_sos_alerts` (`dispatchId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `incidentId` TEXT, `title` TEXT NOT NULL, `instructions` TEXT NOT NULL, `serverStatus` TEXT NOT NULL, `receivedOnPhoneAtEpochMs` INTEGER NOT NULL, `receiptConfirmed` INTEGER NOT NULL DEFAULT 0, `ackCapturedAtEpochMs` INTEGER, `ackConfirmedAt` TEXT, `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, PRIMARY KEY(`dispatchId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_resident_sos_alerts_account_site` ON `resident_sos_alerts` (`accountId`, `siteId`)")
        // Keyed on a plain id column. sosClientEventId is required and sosServerId is optional.
        // The index on (accountId, sosClientEventId) serves lookups of the details tied to one SOS
        // event.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sos_details_outbox` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `sosClientEventId` TEXT NOT NULL, `sosServerId` TEXT, `details` TEXT NOT NULL, `capturedAt` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sos_details_outbox_account_sos` ON `sos_details_outbox` (`accountId`, `sosClientEventId`)")
        // Composite key (accountId, threadKey). The same threadKey under two accounts gives two
        // separate rows. Every seq counter and syncedRev is NOT NULL with a default of 0, so a new
        // thread row starts with all of them at zero.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `threads` (`accountId` TEXT NOT NULL, `threadKey` TEXT NOT NULL, `threadId` TEXT, `siteId` TEXT, `label` TEXT NOT NULL, `lastSeq` INTEGER NOT NULL DEFAULT 0, `fetchedSeq` INTEGER NOT NULL DEFAULT 0, `guardDeliveredSeq` INTEGER NOT NULL DEFAULT 0, `guardReadSeq` INTEGER NOT NULL DEFAULT 0, `guardReadWantedSeq` INTEGER NOT NULL DEFAULT 0, `peerDeliveredSeq` INTEGER NOT NULL DEFAULT 0, `peerReadSeq` INTEGER NOT NULL DEFAULT 0, `peerReadByName` TEXT, `lastMessageAt` TEXT, `syncedRev` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`accountId`, `threadKey`))")
        // Keyed on localId only. seq and serverId are nullable, so a message row can be stored
        // before it has either. deleted and forwarded default to 0, and reactions defaults to ''.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `thread_messages` (`localId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `threadKey` TEXT NOT NULL, `serverId` TEXT, `seq` INTEGER, `fromSide` TEXT NOT NULL, `authorName` TEXT, `kind` TEXT NOT NULL, `body` TEXT NOT NULL, `quick` TEXT, `mediaId` TEXT, `mediaClientId` TEXT, `dutySessionId` TEXT, `capturedAt` TEXT NOT NULL, `capturedAtEpochMs` INTEGER NOT NULL, `createdAt` TEXT, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, `replyToSeq` INTEGER, `replyFrom` TEXT, `replyPreview` TEXT, `deleted` INTEGER NOT NULL DEFAULT 0, `reactions` TEXT NOT NULL DEFAULT '', `editedAt` TEXT, `lat` REAL, `lng` REAL, `accuracyM` REAL, `forwarded` INTEGER NOT NULL DEFAULT 0, `durationMs` INTEGER, `waveform` TEXT, PRIMARY KEY(`localId`))")
        // The first of two indices on thread_messages. It serves reading one thread's messages by
        // seq within an account.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_thread_messages_thread_seq` ON `thread_messages` (`accountId`, `threadKey`, `seq`)")
        // The second index, on (accountId, state). It serves finding an account's messages in a
        // given state, independent of thread.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_thread_messages_state` ON `thread_messages` (`accountId`, `state`)")
        // The library's bookkeeping table. dropAllTables does not drop it, so it survives a
        // destructive reset, and the next line rewrites its single row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps one row however often this runs. The stored hash
        // matches the identity hash passed to the superclass constructor. Room compares the two on
        // open and refuses to use a file whose stored hash differs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'db9adb85b30aaf59c8b63b1655be3a04')")
    }

    /**
     * Drops the same eighteen tables that createAllTables builds. In SQLite, dropping a table also
     * drops its indices, so none are named here. room_master_table is left in place. A table added
     * to createAllTables but not added here would survive a destructive reset and then be skipped
     * by CREATE TABLE IF NOT EXISTS with its old columns.
     */
    public override fun dropAllTables(connection: SQLiteConnection) {
        // No table declares a foreign key, so the drop order does not matter. IF EXISTS lets this
        // run on a file where some tables were never created.
        connection.execSQL("DROP TABLE IF EXISTS `checkpoint_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `incident_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `post_order_ack_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `media_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `position_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `clock_event_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `task_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `porter_event_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `parcel_event_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `resident_request_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `logbook_event_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `logbook_note_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `logbook_edit_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `household_edit_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `resident_sos_alerts`")
        connection.execSQL("DROP TABLE IF EXISTS `sos_details_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `threads`")
        // This is the last table dropped. thread_messages has no foreign key to threads, so
        // dropping it after its parent table raises no error.
        connection.execSQL("DROP TABLE IF EXISTS `thread_messages`")
    }

    /**
     * Left empty, so the library's creation step adds nothing beyond the tables and rows built by
     * createAllTables.
     */
    public override fun onCreate(connection: SQLiteConnection) {
    }

    /**
     * Runs each time the database is opened, after creation or migration has finished.
     */
    public override fun onOpen(connection: SQLiteConnection) {
        // Hands the open connection to the owning database so that its invalidation tracking can
        // start. This is the only use of the database field.
        database.initInvalidationTracker(connection)
    }

    /**
     * Runs before any migration step executes.
     */
    public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes the library's FTS content-sync triggers, so a migration can alter tables without
        // them firing. None of the tables created here is an FTS table.
        dropFtsSyncTriggers(connection)
    }

    /**
     * Left empty, so nothing runs between the last migration and schema validation.
     */
    public override fun onPostMigrate(connection: SQLiteConnection) {
    }

    /**
     * Checks the eighteen tables in the same order createAllTables creates them. Each check
     * follows the same steps: build the expected columns, foreign keys and indices, wrap them in a
     * TableInfo, read the live table with read, and compare. The first table that differs returns
     * a failed result at once, so later tables are not checked. room_master_table is not checked
     * here.
     */
    public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // A LinkedHashMap keeps columns in insertion order, and that order is only used when the
        // description is printed in a failure message. Map equality ignores order, so the column
        // order in the CREATE statement does not need to match the order here.
        val _columnsCheckpointOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        // The arguments are the column name, declared type, NOT NULL flag, primary key position,
        // expected default and where the description came from. A position of 1 marks the first
        // key column, and 0 marks a column outside the key. The type is compared by SQLite
        // affinity, not by exact spelling.
        _columnsCheckpointOutbox.put("clientEventId", TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("runId", TableInfo.Column("runId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("localPatrolId", TableInfo.Column("localPatrolId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("checkpointId", TableInfo.Column("checkpointId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("qrPayload", TableInfo.Column("qrPayload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("nfcUid", TableInfo.Column("nfcUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("lat", TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("lng", TableInfo.Column("lng", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("answersJson", TableInfo.Column("answersJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default is written exactly as in the DEFAULT clause, quotes included. For a
        // column whose expected default is non-null, the default read from the database must match
        // it. A migration that adds syncState without DEFAULT 'PENDING' therefore fails this
        // check.
        _columnsCheckpointOutbox.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'PENDING'", TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("action", TableInfo.Column("action", "TEXT", true, 0, "'mark'", TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("accuracyM", TableInfo.Column("accuracyM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("fixRecordedAtEpochMs", TableInfo.Column("fixRecordedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpointOutbox.put("heldForShiftId", TableInfo.Column("heldForShiftId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are expected. A live table that declares one would fail the comparison,
        // since the two sets must be equal. Every table below repeats this empty set.
        val _foreignKeysCheckpointOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        // The set stays empty because checkpoint_outbox has no index in createAllTables. An index
        // added to the live table but not listed here also fails validation.
        val _indicesCheckpointOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        // Combines name, columns, foreign keys and indices into the single description that is
        // compared with the table read from the database.
        val _infoCheckpointOutbox: TableInfo = TableInfo("checkpoint_outbox", _columnsCheckpointOutbox, _foreignKeysCheckpointOutbox, _indicesCheckpointOutbox)
        // Reads the table's columns, foreign keys and indices from the open connection. If the
        // table is missing, the result has no columns, so the comparison below fails and the
        // message shows an empty Found section.
        val _existingCheckpointOutbox: TableInfo = read(connection, "checkpoint_outbox")
        // The comparison fails on any missing, extra, renamed or retyped column, or on a change in
        // nullability, key position or a checked default. For example, the 20 columns expected
        // here against a live table with 21 columns fails.
        if (!_infoCheckpointOutbox.equals(_existingCheckpointOutbox)) {
            // A false result carries the table name, the entity class name, and the expected and
            // found descriptions printed in full. The library reports this message as a failed
            // migration and does not open the database.
            return RoomOpenDelegate.ValidationResult(false,
                    "checkpoint_outbox(com.ralbedor.guard.n1.outbox.CheckpointOutboxEntity).\n" +
                            " Expected:\n" + _infoCheckpointOutbox + "\n" +
                            " Found:\n" + _existingCheckpointOutbox)
        }
        // The incident outbox is checked next. Its 23 columns must match the CREATE statement,
        // including the defaults on sosConfirmed, syncState and attempts.
        val _columnsIncidentOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsIncidentOutbox.put("clientEventId", TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("endpointKind", TableInfo.Column("endpointKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("siteId", TableInfo.Column("siteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("dutySessionId", TableInfo.Column("dutySessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("lat", TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("lng", TableInfo.Column("lng", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("nfcOrQrPayload", TableInfo.Column("nfcOrQrPayload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("photoUrl", TableInfo.Column("photoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("photoBase64", TableInfo.Column("photoBase64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No default is expected for photoAttached, so only its INTEGER affinity, NOT NULL flag
        // and key position are compared.
        _columnsIncidentOutbox.put("photoAttached", TableInfo.Column("photoAttached", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("localEvidencePath", TableInfo.Column("localEvidencePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default "0" means the live column must also be declared DEFAULT 0.
        // Otherwise this table fails even though its columns exist.
        _columnsIncidentOutbox.put("sosConfirmed", TableInfo.Column("sosConfirmed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'PENDING'", TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("typeKey", TableInfo.Column("typeKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIncidentOutbox.put("heldForShiftId", TableInfo.Column("heldForShiftId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIncidentOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesIncidentOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoIncidentOutbox: TableInfo = TableInfo("incident_outbox", _columnsIncidentOutbox, _foreignKeysIncidentOutbox, _indicesIncidentOutbox)
        val _existingIncidentOutbox: TableInfo = read(connection, "incident_outbox")
        if (!_infoIncidentOutbox.equals(_existingIncidentOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "incident_outbox(com.ralbedor.guard.n1.outbox.IncidentOutboxEntity).\n" +
                            " Expected:\n" + _infoIncidentOutbox + "\n" +
                            " Found:\n" + _existingIncidentOutbox)
        }
        // Ten columns, with the same 'PENDING' and 0 defaults as the checkpoint outbox and no
        // index.
        val _columnsPostOrderAckOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsPostOrderAckOutbox.put("clientEventId", TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostOrderAckOutbox.put("orderId", TableInfo.Column("orderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostOrderAckOutbox.put("sessionId", TableInfo.Column("sessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostOrderAckOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostOrderAckOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostOrderAckOutbox.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'PENDING'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPostOrderAckOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPostOrderAckOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostOrderAckOutbox.put("confirmedAt", TableInfo.Column("confirmedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostOrderAckOutbox.put("heldForShiftId", TableInfo.Column("heldForShiftId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPostOrderAckOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesPostOrderAckOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoPostOrderAckOutbox: TableInfo = TableInfo("post_order_ack_outbox", _columnsPostOrderAckOutbox, _foreignKeysPostOrderAckOutbox, _indicesPostOrderAckOutbox)
        val _existingPostOrderAckOutbox: TableInfo = read(connection, "post_order_ack_outbox")
        if (!_infoPostOrderAckOutbox.equals(_existingPostOrderAckOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "post_order_ack_outbox(com.ralbedor.guard.n1.outbox.PostOrderAckOutboxEntity).\n" +
                            " Expected:\n" + _infoPostOrderAckOutbox + "\n" +
                            " Found:\n" + _existingPostOrderAckOutbox)
        }
        // The first table whose expected description includes an index. The index set below must
        // match the CREATE INDEX statement in createAllTables.
        val _columnsMediaOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsMediaOutbox.put("clientMediaId", TableInfo.Column("clientMediaId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("incidentClientEventId", TableInfo.Column("incidentClientEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("isSos", TableInfo.Column("isSos", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("localFilePath", TableInfo.Column("localFilePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("capturedAtEpochMs", TableInfo.Column("capturedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default is null, so the live column's default is not checked. A DEFAULT
        // clause added to the live table would still pass.
        _columnsMediaOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("mediaId", TableInfo.Column("mediaId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("uploadUrl", TableInfo.Column("uploadUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("uploadUrlExpiresAtEpochMs", TableInfo.Column("uploadUrlExpiresAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // This expected default is checked against the live column in the same way as the quoted
        // defaults above.
        _columnsMediaOutbox.put("siteId", TableInfo.Column("siteId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaOutbox.put("linkPath", TableInfo.Column("linkPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesMediaOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        // The unique flag false matches a plain CREATE INDEX. Each "ASC" matches a column listed
        // without a sort order, since SQLite reports ascending for those. The comparison also
        // checks the four columns and their order, so an index on (accountId, state) alone would
        // fail.
        _indicesMediaOutbox.add(TableInfo.Index("index_media_outbox_account_state", false, listOf("accountId", "state", "isSos", "createdAtEpochMs"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoMediaOutbox: TableInfo = TableInfo("media_outbox", _columnsMediaOutbox, _foreignKeysMediaOutbox, _indicesMediaOutbox)
        val _existingMediaOutbox: TableInfo = read(connection, "media_outbox")
        if (!_infoMediaOutbox.equals(_existingMediaOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "media_outbox(com.ralbedor.guard.n1.outbox.MediaOutboxEntity).\n" +
                            " Expected:\n" + _infoMediaOutbox + "\n" +
                            " Found:\n" + _existingMediaOutbox)
        }
        // Position rows have no defaults at all. Every NOT NULL column here must be supplied by
        // the inserting code.
        val _columnsPositionOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        // sessionId holds key position 1 and seq holds position 2, matching PRIMARY
        // KEY(`sessionId`, `seq`). Writing the key as (`seq`, `sessionId`) would swap the
        // positions and fail validation.
        _columnsPositionOutbox.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionOutbox.put("seq", TableInfo.Column("seq", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionOutbox.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionOutbox.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionOutbox.put("accuracyM", TableInfo.Column("accuracyM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionOutbox.put("speedMps", TableInfo.Column("speedMps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionOutbox.put("provider", TableInfo.Column("provider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionOutbox.put("recordedAtEpochMs", TableInfo.Column("recordedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionOutbox.put("mocked", TableInfo.Column("mocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPositionOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesPositionOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        // A single-column index with one "ASC" order, matching the plain CREATE INDEX on
        // recordedAtEpochMs.
        _indicesPositionOutbox.add(TableInfo.Index("index_position_outbox_recordedAtEpochMs", false, listOf("recordedAtEpochMs"), listOf("ASC")))
        val _infoPositionOutbox: TableInfo = TableInfo("position_outbox", _columnsPositionOutbox, _foreignKeysPositionOutbox, _indicesPositionOutbox)
        val _existingPositionOutbox: TableInfo = read(connection, "position_outbox")
        if (!_infoPositionOutbox.equals(_existingPositionOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "position_outbox(com.ralbedor.guard.n1.outbox.PositionOutboxEntity).\n" +
                            " Expected:\n" + _infoPositionOutbox + "\n" +
                            " Found:\n" + _existingPositionOutbox)
        }
        // Nine columns with no defaults and no index. Both the key and the index sets must stay
        // empty to match createAllTables.
        val _columnsClockEventOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsClockEventOutbox.put("clientEventId", TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClockEventOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClockEventOutbox.put("localSessionId", TableInfo.Column("localSessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClockEventOutbox.put("siteId", TableInfo.Column("siteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClockEventOutbox.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClockEventOutbox.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClockEventOutbox.put("mocked", TableInfo.Column("mocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClockEventOutbox.put("overrideReason", TableInfo.Column("overrideReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClockEventOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClockEventOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesClockEventOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoClockEventOutbox: TableInfo = TableInfo("clock_event_outbox", _columnsClockEventOutbox, _foreignKeysClockEventOutbox, _indicesClockEventOutbox)
        val _existingClockEventOutbox: TableInfo = read(connection, "clock_event_outbox")
        if (!_infoClockEventOutbox.equals(_existingClockEventOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "clock_event_outbox(com.ralbedor.guard.n1.outbox.ClockEventOutboxEntity).\n" +
                            " Expected:\n" + _infoClockEventOutbox + "\n" +
                            " Found:\n" + _existingClockEventOutbox)
        }
        // Five columns, one of them nullable, with no defaults and no index.
        val _columnsTaskOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsTaskOutbox.put("clientEventId", TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskOutbox.put("instanceId", TableInfo.Column("instanceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskOutbox.put("photoUri", TableInfo.Column("photoUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTaskOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesTaskOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoTaskOutbox: TableInfo = TableInfo("task_outbox", _columnsTaskOutbox, _foreignKeysTaskOutbox, _indicesTaskOutbox)
        val _existingTaskOutbox: TableInfo = read(connection, "task_outbox")
        if (!_infoTaskOutbox.equals(_existingTaskOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "task_outbox(com.ralbedor.guard.n1.outbox.TaskOutboxEntity).\n" +
                            " Expected:\n" + _infoTaskOutbox + "\n" +
                            " Found:\n" + _existingTaskOutbox)
        }
        // The widest check, with 35 expected columns. The failure message for a mismatch here is
        // long because both descriptions print every column.
        val _columnsPorterEventOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsPorterEventOutbox.put("clientEventId", TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("siteId", TableInfo.Column("siteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("visitLocalId", TableInfo.Column("visitLocalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("serverVisitId", TableInfo.Column("serverVisitId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("personType", TableInfo.Column("personType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("docType", TableInfo.Column("docType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("docNumber", TableInfo.Column("docNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("unitId", TableInfo.Column("unitId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("unitLabel", TableInfo.Column("unitLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("blockedEntryId", TableInfo.Column("blockedEntryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("blockedNote", TableInfo.Column("blockedNote", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Expected 'LOCAL', not the 'PENDING' used by the first three outboxes. Copying a column
        // definition between the two groups of tables without changing the default would fail
        // validation.
        _columnsPorterEventOutbox.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'LOCAL'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("plate", TableInfo.Column("plate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // outcome and visitKind both expect quoted text defaults, so the live columns must be
        // declared with the same DEFAULT clauses.
        _columnsPorterEventOutbox.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, "'admitted'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("rejectReason", TableInfo.Column("rejectReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("invitationId", TableInfo.Column("invitationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("accessPointId", TableInfo.Column("accessPointId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("visitKind", TableInfo.Column("visitKind", "TEXT", true, 0, "'visit'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("company", TableInfo.Column("company", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("authorizedBy", TableInfo.Column("authorizedBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("authorizedUnitId", TableInfo.Column("authorizedUnitId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("authorizedResidentId", TableInfo.Column("authorizedResidentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("authorizedMethod", TableInfo.Column("authorizedMethod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("destinationArea", TableInfo.Column("destinationArea", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("stayMinutes", TableInfo.Column("stayMinutes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("stayAllDay", TableInfo.Column("stayAllDay", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPorterEventOutbox.put("parkingSpace", TableInfo.Column("parkingSpace", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPorterEventOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesPorterEventOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        // The same three-column ascending index shape is used by the parcel, resident request and
        // logbook event checks.
        _indicesPorterEventOutbox.add(TableInfo.Index("index_porter_event_outbox_account_site", false, listOf("accountId", "siteId", "createdAtEpochMs"), listOf("ASC", "ASC", "ASC")))
        val _infoPorterEventOutbox: TableInfo = TableInfo("porter_event_outbox", _columnsPorterEventOutbox, _foreignKeysPorterEventOutbox, _indicesPorterEventOutbox)
        val _existingPorterEventOutbox: TableInfo = read(connection, "porter_event_outbox")
        if (!_infoPorterEventOutbox.equals(_existingPorterEventOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "porter_event_outbox(com.ralbedor.guard.n1.outbox.PorterEventEntity).\n" +
                            " Expected:\n" + _infoPorterEventOutbox + "\n" +
                            " Found:\n" + _existingPorterEventOutbox)
        }
        // Parcel events are checked next. Their columns mix no default, DEFAULT NULL and literal
        // defaults.
        val _columnsParcelEventOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsParcelEventOutbox.put("clientEventId", TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("siteId", TableInfo.Column("siteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("parcelLocalId", TableInfo.Column("parcelLocalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("serverParcelId", TableInfo.Column("serverParcelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("unitId", TableInfo.Column("unitId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("unitLabel", TableInfo.Column("unitLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("carrier", TableInfo.Column("carrier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("tracking", TableInfo.Column("tracking", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("collectorName", TableInfo.Column("collectorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // These columns expect the literal default NULL rather than no default. The live columns
        // must therefore be declared DEFAULT NULL to compare equal. A migration that adds
        // collectorRut without that clause fails here, while collectorName, which has no expected
        // default, accepts either form.
        _columnsParcelEventOutbox.put("collectorRut", TableInfo.Column("collectorRut", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("collectorNote", TableInfo.Column("collectorNote", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("courierName", TableInfo.Column("courierName", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("courierRut", TableInfo.Column("courierRut", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("courierCompany", TableInfo.Column("courierCompany", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("courierCompanyOther", TableInfo.Column("courierCompanyOther", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("courierIdMethod", TableInfo.Column("courierIdMethod", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        // courierRefused is the only NOT NULL column among the courier fields, and its default of
        // 0 must also be declared on the live table.
        _columnsParcelEventOutbox.put("courierRefused", TableInfo.Column("courierRefused", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("labelRecipientName", TableInfo.Column("labelRecipientName", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("matchedPersonId", TableInfo.Column("matchedPersonId", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'LOCAL'", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsParcelEventOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysParcelEventOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesParcelEventOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        // Same index pattern as the porter table, checked by column list, sort orders and
        // uniqueness.
        _indicesParcelEventOutbox.add(TableInfo.Index("index_parcel_event_outbox_account_site", false, listOf("accountId", "siteId", "createdAtEpochMs"), listOf("ASC", "ASC", "ASC")))
        val _infoParcelEventOutbox: TableInfo = TableInfo("parcel_event_outbox", _columnsParcelEventOutbox, _foreignKeysParcelEventOutbox, _indicesParcelEventOutbox)
        val _existingParcelEventOutbox: TableInfo = read(connection, "parcel_event_outbox")
        if (!_infoParcelEventOutbox.equals(_existingParcelEventOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "parcel_event_outbox(com.ralbedor.guard.n1.outbox.ParcelEventEntity).\n" +
                            " Expected:\n" + _infoParcelEventOutbox + "\n" +
                            " Found:\n" + _existingParcelEventOutbox)
        }
        // Fourteen columns. Two of them carry text defaults that the live table must repeat.
        val _columnsResidentRequestOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsResidentRequestOutbox.put("clientEventId", TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("siteId", TableInfo.Column("siteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("unitId", TableInfo.Column("unitId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("unitLabel", TableInfo.Column("unitLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("email", TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("serverRequestId", TableInfo.Column("serverRequestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default 'pending' is lower case, while syncState below expects upper-case
        // 'LOCAL'. The check compares them exactly as written.
        _columnsResidentRequestOutbox.put("decision", TableInfo.Column("decision", "TEXT", true, 0, "'pending'", TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'LOCAL'", TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentRequestOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysResidentRequestOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesResidentRequestOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        _indicesResidentRequestOutbox.add(TableInfo.Index("index_resident_request_outbox_account_site", false, listOf("accountId", "siteId", "createdAtEpochMs"), listOf("ASC", "ASC", "ASC")))
        val _infoResidentRequestOutbox: TableInfo = TableInfo("resident_request_outbox", _columnsResidentRequestOutbox, _foreignKeysResidentRequestOutbox, _indicesResidentRequestOutbox)
        val _existingResidentRequestOutbox: TableInfo = read(connection, "resident_request_outbox")
        if (!_infoResidentRequestOutbox.equals(_existingResidentRequestOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "resident_request_outbox(com.ralbedor.guard.n1.outbox.ResidentRequestEntity).\n" +
                            " Expected:\n" + _infoResidentRequestOutbox + "\n" +
                            " Found:\n" + _existingResidentRequestOutbox)
        }
        // Twenty columns, with defaults on syncState, attempts and morePhotos.
        val _columnsLogbookEventOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsLogbookEventOutbox.put("clientEventId", TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("siteId", TableInfo.Column("siteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("dutySessionId", TableInfo.Column("dutySessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("entryType", TableInfo.Column("entryType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("photoPath", TableInfo.Column("photoPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("photoSha256", TableInfo.Column("photoSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("photoSizeBytes", TableInfo.Column("photoSizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("clientMediaId", TableInfo.Column("clientMediaId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("mediaId", TableInfo.Column("mediaId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("serverEntryId", TableInfo.Column("serverEntryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'LOCAL'", TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEventOutbox.put("heldForShiftId", TableInfo.Column("heldForShiftId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The only expected default here that is a bracketed text literal. The live column must
        // declare DEFAULT '[]' exactly.
        _columnsLogbookEventOutbox.put("morePhotos", TableInfo.Column("morePhotos", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLogbookEventOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesLogbookEventOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        _indicesLogbookEventOutbox.add(TableInfo.Index("index_logbook_event_outbox_account_site", false, listOf("accountId", "siteId", "createdAtEpochMs"), listOf("ASC", "ASC", "ASC")))
        val _infoLogbookEventOutbox: TableInfo = TableInfo("logbook_event_outbox", _columnsLogbookEventOutbox, _foreignKeysLogbookEventOutbox, _indicesLogbookEventOutbox)
        val _existingLogbookEventOutbox: TableInfo = read(connection, "logbook_event_outbox")
        if (!_infoLogbookEventOutbox.equals(_existingLogbookEventOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "logbook_event_outbox(com.ralbedor.guard.n1.outbox.LogbookEventEntity).\n" +
                            " Expected:\n" + _infoLogbookEventOutbox + "\n" +
                            " Found:\n" + _existingLogbookEventOutbox)
        }
        // Twelve columns and one two-column index.
        val _columnsLogbookNoteOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsLogbookNoteOutbox.put("clientEventId", TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("entryClientEventId", TableInfo.Column("entryClientEventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("serverEntryId", TableInfo.Column("serverEntryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("occurredAt", TableInfo.Column("occurredAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("serverNoteId", TableInfo.Column("serverNoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'LOCAL'", TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookNoteOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLogbookNoteOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesLogbookNoteOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        // Only two columns and two "ASC" orders, so an index that also included createdAtEpochMs
        // would not match.
        _indicesLogbookNoteOutbox.add(TableInfo.Index("index_logbook_note_outbox_account_entry", false, listOf("accountId", "entryClientEventId"), listOf("ASC", "ASC")))
        val _infoLogbookNoteOutbox: TableInfo = TableInfo("logbook_note_outbox", _columnsLogbookNoteOutbox, _foreignKeysLogbookNoteOutbox, _indicesLogbookNoteOutbox)
        val _existingLogbookNoteOutbox: TableInfo = read(connection, "logbook_note_outbox")
        if (!_infoLogbookNoteOutbox.equals(_existingLogbookNoteOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "logbook_note_outbox(com.ralbedor.guard.n1.outbox.LogbookNoteEntity).\n" +
                            " Expected:\n" + _infoLogbookNoteOutbox + "\n" +
                            " Found:\n" + _existingLogbookNoteOutbox)
        }
        // The only table keyed on serverEntryId, with position 1 on that column and 0 on every
        // other column.
        val _columnsLogbookEditOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsLogbookEditOutbox.put("serverEntryId", TableInfo.Column("serverEntryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEditOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEditOutbox.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEditOutbox.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEditOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEditOutbox.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'LOCAL'", TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEditOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsLogbookEditOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLogbookEditOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesLogbookEditOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoLogbookEditOutbox: TableInfo = TableInfo("logbook_edit_outbox", _columnsLogbookEditOutbox, _foreignKeysLogbookEditOutbox, _indicesLogbookEditOutbox)
        val _existingLogbookEditOutbox: TableInfo = read(connection, "logbook_edit_outbox")
        if (!_infoLogbookEditOutbox.equals(_existingLogbookEditOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "logbook_edit_outbox(com.ralbedor.guard.n1.outbox.LogbookEditEntity).\n" +
                            " Expected:\n" + _infoLogbookEditOutbox + "\n" +
                            " Found:\n" + _existingLogbookEditOutbox)
        }
        // Fourteen columns, keyed on clientId.
        val _columnsHouseholdEditOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsHouseholdEditOutbox.put("clientId", TableInfo.Column("clientId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("siteId", TableInfo.Column("siteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("unitId", TableInfo.Column("unitId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("op", TableInfo.Column("op", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("itemRef", TableInfo.Column("itemRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("fieldsJson", TableInfo.Column("fieldsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("previousJson", TableInfo.Column("previousJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, "'LOCAL'", TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("serverItemId", TableInfo.Column("serverItemId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHouseholdEditOutbox.put("confirmedAtEpochMs", TableInfo.Column("confirmedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHouseholdEditOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesHouseholdEditOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        // A two-column index without a time column, matching the CREATE INDEX on (accountId,
        // siteId).
        _indicesHouseholdEditOutbox.add(TableInfo.Index("index_household_edit_outbox_account_site", false, listOf("accountId", "siteId"), listOf("ASC", "ASC")))
        val _infoHouseholdEditOutbox: TableInfo = TableInfo("household_edit_outbox", _columnsHouseholdEditOutbox, _foreignKeysHouseholdEditOutbox, _indicesHouseholdEditOutbox)
        val _existingHouseholdEditOutbox: TableInfo = read(connection, "household_edit_outbox")
        if (!_infoHouseholdEditOutbox.equals(_existingHouseholdEditOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "household_edit_outbox(com.ralbedor.guard.n1.outbox.HouseholdEditEntity).\n" +
                            " Expected:\n" + _infoHouseholdEditOutbox + "\n" +
                            " Found:\n" + _existingHouseholdEditOutbox)
        }
        // Thirteen columns with defaults on receiptConfirmed and attempts, and no syncState column
        // to check.
        val _columnsResidentSosAlerts: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsResidentSosAlerts.put("dispatchId", TableInfo.Column("dispatchId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("siteId", TableInfo.Column("siteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("incidentId", TableInfo.Column("incidentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("instructions", TableInfo.Column("instructions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("serverStatus", TableInfo.Column("serverStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("receivedOnPhoneAtEpochMs", TableInfo.Column("receivedOnPhoneAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("receiptConfirmed", TableInfo.Column("receiptConfirmed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("ackCapturedAtEpochMs", TableInfo.Column("ackCapturedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("ackConfirmedAt", TableInfo.Column("ackConfirmedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsResidentSosAlerts.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysResidentSosAlerts: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesResidentSosAlerts: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        _indicesResidentSosAlerts.add(TableInfo.Index("index_resident_sos_alerts_account_site", false, listOf("accountId", "siteId"), listOf("ASC", "ASC")))
        val _infoResidentSosAlerts: TableInfo = TableInfo("resident_sos_alerts", _columnsResidentSosAlerts, _foreignKeysResidentSosAlerts, _indicesResidentSosAlerts)
        val _existingResidentSosAlerts: TableInfo = read(connection, "resident_sos_alerts")
        if (!_infoResidentSosAlerts.equals(_existingResidentSosAlerts)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "resident_sos_alerts(com.ralbedor.guard.n1.outbox.ResidentSosAlertEntity).\n" +
                            " Expected:\n" + _infoResidentSosAlerts + "\n" +
                            " Found:\n" + _existingResidentSosAlerts)
        }
        // Nine columns keyed on id. attempts expects DEFAULT 0 and lastError is nullable.
        val _columnsSosDetailsOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsSosDetailsOutbox.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosDetailsOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosDetailsOutbox.put("sosClientEventId", TableInfo.Column("sosClientEventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosDetailsOutbox.put("sosServerId", TableInfo.Column("sosServerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosDetailsOutbox.put("details", TableInfo.Column("details", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosDetailsOutbox.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosDetailsOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosDetailsOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSosDetailsOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSosDetailsOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesSosDetailsOutbox: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        _indicesSosDetailsOutbox.add(TableInfo.Index("index_sos_details_outbox_account_sos", false, listOf("accountId", "sosClientEventId"), listOf("ASC", "ASC")))
        val _infoSosDetailsOutbox: TableInfo = TableInfo("sos_details_outbox", _columnsSosDetailsOutbox, _foreignKeysSosDetailsOutbox, _indicesSosDetailsOutbox)
        val _existingSosDetailsOutbox: TableInfo = read(connection, "sos_details_outbox")
        if (!_infoSosDetailsOutbox.equals(_existingSosDetailsOutbox)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "sos_details_outbox(com.ralbedor.guard.n1.outbox.SosDetailsOutboxEntity).\n" +
                            " Expected:\n" + _infoSosDetailsOutbox + "\n" +
                            " Found:\n" + _existingSosDetailsOutbox)
        }
        // The threads check covers fifteen columns, eight of them integer counters with an
        // expected default of 0, and has no index.
        val _columnsThreads: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        // accountId holds key position 1 and threadKey holds position 2, matching PRIMARY
        // KEY(`accountId`, `threadKey`).
        _columnsThreads.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("threadKey", TableInfo.Column("threadKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("threadId", TableInfo.Column("threadId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("siteId", TableInfo.Column("siteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("lastSeq", TableInfo.Column("lastSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("fetchedSeq", TableInfo.Column("fetchedSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("guardDeliveredSeq", TableInfo.Column("guardDeliveredSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("guardReadSeq", TableInfo.Column("guardReadSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("guardReadWantedSeq", TableInfo.Column("guardReadWantedSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("peerDeliveredSeq", TableInfo.Column("peerDeliveredSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("peerReadSeq", TableInfo.Column("peerReadSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("peerReadByName", TableInfo.Column("peerReadByName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("lastMessageAt", TableInfo.Column("lastMessageAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("syncedRev", TableInfo.Column("syncedRev", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysThreads: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesThreads: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoThreads: TableInfo = TableInfo("threads", _columnsThreads, _foreignKeysThreads, _indicesThreads)
        val _existingThreads: TableInfo = read(connection, "threads")
        if (!_infoThreads.equals(_existingThreads)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "threads(com.ralbedor.guard.n1.threads.ThreadRow).\n" +
                            " Expected:\n" + _infoThreads + "\n" +
                            " Found:\n" + _existingThreads)
        }
        // Thirty-one columns. Key position 1 is on localId only, and accountId, threadKey and seq
        // are ordinary columns.
        val _columnsThreadMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsThreadMessages.put("localId", TableInfo.Column("localId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("threadKey", TableInfo.Column("threadKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // seq is not NOT NULL, so a live table that made it required would fail this comparison.
        _columnsThreadMessages.put("seq", TableInfo.Column("seq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("fromSide", TableInfo.Column("fromSide", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("authorName", TableInfo.Column("authorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("quick", TableInfo.Column("quick", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("mediaId", TableInfo.Column("mediaId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("mediaClientId", TableInfo.Column("mediaClientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("dutySessionId", TableInfo.Column("dutySessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("capturedAtEpochMs", TableInfo.Column("capturedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("replyToSeq", TableInfo.Column("replyToSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("replyFrom", TableInfo.Column("replyFrom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("replyPreview", TableInfo.Column("replyPreview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("reactions", TableInfo.Column("reactions", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("editedAt", TableInfo.Column("editedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("lat", TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("lng", TableInfo.Column("lng", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("accuracyM", TableInfo.Column("accuracyM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("forwarded", TableInfo.Column("forwarded", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreadMessages.put("waveform", TableInfo.Column("waveform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysThreadMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesThreadMessages: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        // Both indices on thread_messages must be present with these exact column lists. A live
        // table missing either index fails, because the two sets are compared in full.
        _indicesThreadMessages.add(TableInfo.Index("index_thread_messages_thread_seq", false, listOf("accountId", "threadKey", "seq"), listOf("ASC", "ASC", "ASC")))
        _indicesThreadMessages.add(TableInfo.Index("index_thread_messages_state", false, listOf("accountId", "state"), listOf("ASC", "ASC")))
        val _infoThreadMessages: TableInfo = TableInfo("thread_messages", _columnsThreadMessages, _foreignKeysThreadMessages, _indicesThreadMessages)
        val _existingThreadMessages: TableInfo = read(connection, "thread_messages")
        if (!_infoThreadMessages.equals(_existingThreadMessages)) {
            return RoomOpenDelegate.ValidationResult(false,
                    "thread_messages(com.ralbedor.guard.n1.threads.ThreadMessageRow).\n" +
                            " Expected:\n" + _infoThreadMessages + "\n" +
                            " Found:\n" + _existingThreadMessages)
        }
        // Reached only when all eighteen tables match. A true result with no message lets the
        // library finish opening the database and call onOpen.
        return RoomOpenDelegate.ValidationResult(true, null)
    }
}
