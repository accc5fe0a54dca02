/*
 * Holds the SQL for the remaining schema steps, versions 1 to 5 and 10 to 36, picked by the step
 * number that GuardDatabase's ladder pairs with each version range. Each branch either creates
 * tables with IF NOT EXISTS, usually with an index, or adds columns with ALTER TABLE ADD COLUMN.
 * Steps only ever add; none removes or renames anything. The step number does not follow the
 * versions: step 21, step 28 and the else branch run for 2 -> 3, 3 -> 4 and 4 -> 5, and step 22
 * onward resumes at 30 -> 31.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * One step of the schema ladder. [version] selects which step's SQL runs.
 */
internal class VersionedOutboxMigration(
    startVersion: Int,
    endVersion: Int,
    private val version: Int
) : Migration(startVersion, endVersion) {
    /**
     * Room calls this once per crossed version range, in ascending order. A device at 33 therefore
     * runs steps 25, 26 and 27 in turn to reach 36. Any statement that throws stops the upgrade.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite rejects ADD COLUMN for a column that already exists, so each ALTER step can run
        // only once per database. The table-creating steps tolerate a table that is already there.
        when (version) {
            // Step 0 (1 -> 2) creates incident_outbox. Later columns of this table come from steps
            // 1, 10, 28 and the else branch.
            0 -> {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS incident_outbox (
                        clientEventId TEXT NOT NULL,
                        endpointKind TEXT NOT NULL,
                        siteId TEXT NOT NULL,
                        title TEXT NOT NULL,
                        notes TEXT NOT NULL,
                        dutySessionId TEXT,
                        severity TEXT NOT NULL,
                        kind TEXT NOT NULL,
                        lat REAL,
                        lng REAL,
                        nfcOrQrPayload TEXT,
                        photoUrl TEXT,
                        photoBase64 TEXT,
                        photoAttached INTEGER NOT NULL,
                        createdAtEpochMs INTEGER NOT NULL,
                        localEvidencePath TEXT,
                        PRIMARY KEY(clientEventId)
                    )
                    """.trimIndent()
                )
            }
            1 -> {
                // typeKey is nullable with no default, so incidents queued before this step read
                // it as NULL.
                database.execSQL("ALTER TABLE incident_outbox ADD COLUMN typeKey TEXT")
            }
            2 -> {
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `plate` TEXT")
                // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given.
                // Porter events already queued therefore become admitted.
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `outcome` TEXT NOT NULL DEFAULT 'admitted'")
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `rejectReason` TEXT")
            }
            3 -> {
                // action takes the default mark on existing checkpoint rows, while the other three
                // new columns stay NULL for them.
                database.execSQL("ALTER TABLE checkpoint_outbox ADD COLUMN action TEXT NOT NULL DEFAULT 'mark'")
                database.execSQL("ALTER TABLE checkpoint_outbox ADD COLUMN reason TEXT")
                database.execSQL("ALTER TABLE checkpoint_outbox ADD COLUMN accuracyM REAL")
                database.execSQL("ALTER TABLE checkpoint_outbox ADD COLUMN fixRecordedAtEpochMs INTEGER")
            }
            4 -> {
                // siteId is required, so existing media rows receive the column default; linkPath
                // stays NULL.
                database.execSQL("ALTER TABLE `media_outbox` ADD COLUMN `siteId` TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE `media_outbox` ADD COLUMN `linkPath` TEXT")
            }
            5 -> {
                // Both blocked columns are nullable, so existing porter events keep NULL in them.
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `blockedEntryId` TEXT")
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `blockedNote` TEXT")
            }
            6 -> {
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `invitationId` TEXT")
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `accessPointId` TEXT")
            }
            7 -> {
                // dutySessionId joins the logbook queue here, and step 10 later adds
                // heldForShiftId to the same table.
                database.execSQL("ALTER TABLE `logbook_event_outbox` ADD COLUMN `dutySessionId` TEXT")
            }
            8 -> {
                // Step 8 creates two tables at once. resident_sos_alerts is keyed by dispatchId
                // and sos_details_outbox by its own id, and each gets an index that starts with
                // accountId.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `resident_sos_alerts` (
                        `dispatchId` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `siteId` TEXT NOT NULL,
                        `incidentId` TEXT,
                        `title` TEXT NOT NULL,
                        `instructions` TEXT NOT NULL,
                        `serverStatus` TEXT NOT NULL,
                        `receivedOnPhoneAtEpochMs` INTEGER NOT NULL,
                        `receiptConfirmed` INTEGER NOT NULL DEFAULT 0,
                        `ackCapturedAtEpochMs` INTEGER,
                        `ackConfirmedAt` TEXT,
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `lastError` TEXT,
                        PRIMARY KEY(`dispatchId`)
                    )
                    """.trimIndent()
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_resident_sos_alerts_account_site` ON `resident_sos_alerts` (`accountId`, `siteId`)",
                )

                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sos_details_outbox` (
                        `id` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `sosClientEventId` TEXT NOT NULL,
                        `sosServerId` TEXT,
                        `details` TEXT NOT NULL,
                        `capturedAt` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `lastError` TEXT,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_sos_details_outbox_account_sos` ON `sos_details_outbox` (`accountId`, `sosClientEventId`)",
                )
            }
            9 -> {
                // Còpia local del xat: fils i missatges.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `threads` (
                        `accountId` TEXT NOT NULL,
                        `threadKey` TEXT NOT NULL,
                        `threadId` TEXT,
                        `siteId` TEXT,
                        `label` TEXT NOT NULL,
                        `lastSeq` INTEGER NOT NULL DEFAULT 0,
                        `fetchedSeq` INTEGER NOT NULL DEFAULT 0,
                        `guardDeliveredSeq` INTEGER NOT NULL DEFAULT 0,
                        `guardReadSeq` INTEGER NOT NULL DEFAULT 0,
                        `guardReadWantedSeq` INTEGER NOT NULL DEFAULT 0,
                        `peerDeliveredSeq` INTEGER NOT NULL DEFAULT 0,
                        `peerReadSeq` INTEGER NOT NULL DEFAULT 0,
                        `peerReadByName` TEXT,
                        `lastMessageAt` TEXT,
                        PRIMARY KEY(`accountId`, `threadKey`)
                    )
                    """.trimIndent()
                )
                // thread_messages is keyed by localId. serverId and seq are nullable, so a message
                // row can exist before either of them is known.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `thread_messages` (
                        `localId` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `threadKey` TEXT NOT NULL,
                        `serverId` TEXT,
                        `seq` INTEGER,
                        `fromSide` TEXT NOT NULL,
                        `authorName` TEXT,
                        `kind` TEXT NOT NULL,
                        `body` TEXT NOT NULL,
                        `quick` TEXT,
                        `mediaId` TEXT,
                        `mediaClientId` TEXT,
                        `dutySessionId` TEXT,
                        `capturedAt` TEXT NOT NULL,
                        `capturedAtEpochMs` INTEGER NOT NULL,
                        `createdAt` TEXT,
                        `state` TEXT NOT NULL,
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `lastError` TEXT,
                        PRIMARY KEY(`localId`)
                    )
                    """.trimIndent()
                )
                // Rows whose seq is NULL are still indexed; in ascending order SQLite sorts NULL
                // before any number.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_thread_messages_thread_seq` ON `thread_messages` (`accountId`, `threadKey`, `seq`)",
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_thread_messages_state` ON `thread_messages` (`accountId`, `state`)",
                )
            }
            10 -> {
                // This adds the same nullable heldForShiftId column to the four tables whose DAOs
                // GuardDatabase.releaseHeldDuty calls. Existing rows get NULL.
                val tables = listOf(
                    "incident_outbox",
                    "logbook_event_outbox",
                    "post_order_ack_outbox",
                    "checkpoint_outbox",
                )
                for (table in tables) {
                    database.execSQL("ALTER TABLE `$table` ADD COLUMN `heldForShiftId` TEXT")
                }
            }
            11 -> {
                // Rows inserted without decision or syncState get pending and LOCAL.
                // serverRequestId stays NULL until it is set.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `resident_request_outbox` (
                        `clientEventId` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `siteId` TEXT NOT NULL,
                        `unitId` TEXT NOT NULL,
                        `unitLabel` TEXT,
                        `displayName` TEXT NOT NULL,
                        `email` TEXT NOT NULL,
                        `capturedAt` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `serverRequestId` TEXT,
                        `decision` TEXT NOT NULL DEFAULT 'pending',
                        `syncState` TEXT NOT NULL DEFAULT 'LOCAL',
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `lastError` TEXT,
                        PRIMARY KEY(`clientEventId`)
                    )
                    """.trimIndent()
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_resident_request_outbox_account_site` ON `resident_request_outbox` (`accountId`, `siteId`, `createdAtEpochMs`)",
                )
            }
            12 -> {
                // syncedRev starts at 0 for every existing thread.
                database.execSQL("ALTER TABLE `threads` ADD COLUMN `syncedRev` INTEGER NOT NULL DEFAULT 0")
                // Nous camps (reply/esborrat/reaccions/àudio) de `thread_messages`, aditius.
                for (col in listOf(
                    "`replyToSeq` INTEGER",
                    "`replyFrom` TEXT",
                    "`replyPreview` TEXT",
                    "`deleted` INTEGER NOT NULL DEFAULT 0",
                    "`reactions` TEXT NOT NULL DEFAULT ''",
                    "`durationMs` INTEGER",
                    "`waveform` TEXT",
                )) {
                    // Each column is added in its own statement because SQLite's ALTER TABLE adds
                    // one column at a time. The NOT NULL columns carry defaults so that existing
                    // messages stay valid.
                    database.execSQL("ALTER TABLE `thread_messages` ADD COLUMN $col")
                }
            }
            13 -> {
                // DEFAULT NULL is the same as giving no default, so existing parcel events read
                // NULL.
                database.execSQL("ALTER TABLE `parcel_event_outbox` ADD COLUMN `collectorRut` TEXT DEFAULT NULL")
            }
            14 -> {
                // visitKind is required, so existing porter rows become visit, while company and
                // authorizedBy stay NULL.
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `visitKind` TEXT NOT NULL DEFAULT 'visit'")
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `company` TEXT")
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `authorizedBy` TEXT")
            }
            15 -> {
                // The column is NOT NULL, so existing logbook events start with the text [] rather
                // than NULL.
                database.execSQL("ALTER TABLE `logbook_event_outbox` ADD COLUMN `morePhotos` TEXT NOT NULL DEFAULT '[]'")
            }
            // Notes point to their entry by entryClientEventId, which is required and indexed with
            // accountId, and by serverEntryId, which may be NULL.
            16 -> {
                // Cua de notes de les entrades del registre.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `logbook_note_outbox` (
                        `clientEventId` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `entryClientEventId` TEXT NOT NULL,
                        `serverEntryId` TEXT,
                        `kind` TEXT NOT NULL,
                        `body` TEXT NOT NULL,
                        `occurredAt` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `serverNoteId` TEXT,
                        `syncState` TEXT NOT NULL DEFAULT 'LOCAL',
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `lastError` TEXT,
                        PRIMARY KEY(`clientEventId`)
                    )
                    """.trimIndent()
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_logbook_note_outbox_account_entry` ON `logbook_note_outbox` (`accountId`, `entryClientEventId`)",
                )
            }
            17 -> {
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `note` TEXT")
            }
            // logbook_edit_outbox is keyed by serverEntryId, so it can hold at most one row per
            // server entry.
            18 -> {
                // Cua d'edició del títol/cos d'una entrada.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `logbook_edit_outbox` (
                        `serverEntryId` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `title` TEXT NOT NULL,
                        `body` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `syncState` TEXT NOT NULL DEFAULT 'LOCAL',
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `lastError` TEXT,
                        PRIMARY KEY(`serverEntryId`)
                    )
                    """.trimIndent()
                )
            }
            19 -> {
                // All three authorization columns are nullable, so older porter rows keep NULL in
                // them.
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `authorizedUnitId` TEXT")
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `authorizedResidentId` TEXT")
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `authorizedMethod` TEXT")
            }
            20 -> {
                // Observació de la recollida del paquet.
                database.execSQL("ALTER TABLE `parcel_event_outbox` ADD COLUMN `collectorNote` TEXT DEFAULT NULL")
            }
            // Step 21 runs for 2 -> 3. This table is later altered by step 28 (3 -> 4), which adds
            // accountId, and by step 10 (19 -> 20), which adds heldForShiftId.
            21 -> {
                // Cua d'acusaments de les ordres de servei.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS post_order_ack_outbox (
                        clientEventId TEXT NOT NULL,
                        orderId TEXT NOT NULL,
                        sessionId TEXT,
                        createdAtEpochMs INTEGER NOT NULL,
                        PRIMARY KEY(clientEventId)
                    )
                    """.trimIndent()
                )
            }
            22 -> {
                // Identificació estructurada del repartidor.
                database.execSQL("ALTER TABLE `parcel_event_outbox` ADD COLUMN `courierName` TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE `parcel_event_outbox` ADD COLUMN `courierRut` TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE `parcel_event_outbox` ADD COLUMN `courierCompany` TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE `parcel_event_outbox` ADD COLUMN `courierCompanyOther` TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE `parcel_event_outbox` ADD COLUMN `courierIdMethod` TEXT DEFAULT NULL")
                // courierRefused is the only required column of the six added here, and it
                // defaults to 0 for existing parcels.
                database.execSQL("ALTER TABLE `parcel_event_outbox` ADD COLUMN `courierRefused` INTEGER NOT NULL DEFAULT 0")
            }
            23 -> {
                // Destinatari de l'etiqueta i persona coincident.
                database.execSQL("ALTER TABLE `parcel_event_outbox` ADD COLUMN `labelRecipientName` TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE `parcel_event_outbox` ADD COLUMN `matchedPersonId` TEXT DEFAULT NULL")
            }
            24 -> {
                // Àrea de destinació de l'entrada del porter.
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `destinationArea` TEXT")
            }
            // household_edit_outbox is keyed by clientId, and its index covers accountId and
            // siteId. itemRef, fieldsJson, previousJson, serverItemId and confirmedAtEpochMs may
            // all be NULL.
            25 -> {
                // Edicions de la fitxa d'habitatge: cua offline-first.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `household_edit_outbox` (
                        `clientId` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `siteId` TEXT NOT NULL,
                        `unitId` TEXT NOT NULL,
                        `op` TEXT NOT NULL,
                        `itemRef` TEXT,
                        `fieldsJson` TEXT,
                        `previousJson` TEXT,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `syncState` TEXT NOT NULL DEFAULT 'LOCAL',
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `lastError` TEXT,
                        `serverItemId` TEXT,
                        `confirmedAtEpochMs` INTEGER,
                        PRIMARY KEY(`clientId`)
                    )
                    """.trimIndent()
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_household_edit_outbox_account_site` ON `household_edit_outbox` (`accountId`, `siteId`)",
                )
            }
            26 -> {
                // Durada de l'estada de visita: minuts + tot el dia. Additiu.
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `stayMinutes` INTEGER")
                // stayAllDay defaults to 0 for existing rows, while stayMinutes stays NULL.
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `stayAllDay` INTEGER NOT NULL DEFAULT 0")
            }
            27 -> {
                // Plaça de parking de l'entrada del porter.
                database.execSQL("ALTER TABLE `porter_event_outbox` ADD COLUMN `parkingSpace` INTEGER")
                // Edició, ubicació i reenviament dels missatges.
                database.execSQL("ALTER TABLE `thread_messages` ADD COLUMN `editedAt` TEXT")
                // lat, lng and accuracyM are nullable REAL columns, so existing messages get NULL
                // in all three.
                database.execSQL("ALTER TABLE `thread_messages` ADD COLUMN `lat` REAL")
                database.execSQL("ALTER TABLE `thread_messages` ADD COLUMN `lng` REAL")
                database.execSQL("ALTER TABLE `thread_messages` ADD COLUMN `accuracyM` REAL")
                // forwarded is required and defaults to 0 for existing messages.
                database.execSQL("ALTER TABLE `thread_messages` ADD COLUMN `forwarded` INTEGER NOT NULL DEFAULT 0")
            }
            28 -> {
                // Columnes accountId a les cues.
                database.execSQL("ALTER TABLE checkpoint_outbox ADD COLUMN accountId TEXT NOT NULL DEFAULT ''")
                // Step 28 runs for 3 -> 4. Existing rows in all three tables receive the column
                // default as their accountId.
                database.execSQL("ALTER TABLE incident_outbox ADD COLUMN accountId TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE post_order_ack_outbox ADD COLUMN accountId TEXT NOT NULL DEFAULT ''")
            }
            else -> {
                // The else branch is reached as step 29 (4 -> 5) and by any other number not
                // matched above. Existing incidents get sosConfirmed 0.
                database.execSQL("ALTER TABLE incident_outbox ADD COLUMN sosConfirmed INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
