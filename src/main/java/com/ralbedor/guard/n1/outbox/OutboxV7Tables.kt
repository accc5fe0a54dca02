package com.ralbedor.guard.n1.outbox

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The outbox tables as they stand at schema v7, rebuilt by step 6->7. Columns that later steps
 * add (typeKey, action, reason, accuracyM, fixRecordedAtEpochMs, siteId, linkPath, heldForShiftId)
 * are not part of them.
 */
internal val V7_TABLES: List<OutboxTable> = listOf(
    OutboxTable(
        "checkpoint_outbox",
        "`clientEventId` TEXT NOT NULL, `runId` TEXT, `localPatrolId` TEXT NOT NULL, `checkpointId` TEXT NOT NULL, `qrPayload` TEXT, `nfcUid` TEXT, `lat` REAL, `lng` REAL, `answersJson` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `kind` TEXT NOT NULL, `accountId` TEXT NOT NULL, `syncState` TEXT NOT NULL DEFAULT 'PENDING', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, PRIMARY KEY(`clientEventId`)",
        emptyList<String>(),
    ),
    OutboxTable(
        "incident_outbox",
        "`clientEventId` TEXT NOT NULL, `endpointKind` TEXT NOT NULL, `siteId` TEXT NOT NULL, `title` TEXT NOT NULL, `notes` TEXT NOT NULL, `dutySessionId` TEXT, `severity` TEXT NOT NULL, `kind` TEXT NOT NULL, `lat` REAL, `lng` REAL, `nfcOrQrPayload` TEXT, `photoUrl` TEXT, `photoBase64` TEXT, `photoAttached` INTEGER NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `localEvidencePath` TEXT, `accountId` TEXT NOT NULL, `sosConfirmed` INTEGER NOT NULL DEFAULT 0, `syncState` TEXT NOT NULL DEFAULT 'PENDING', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, PRIMARY KEY(`clientEventId`)",
        emptyList<String>(),
    ),
    OutboxTable(
        "post_order_ack_outbox",
        "`clientEventId` TEXT NOT NULL, `orderId` TEXT NOT NULL, `sessionId` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `accountId` TEXT NOT NULL, `syncState` TEXT NOT NULL DEFAULT 'PENDING', `attempts` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT, `confirmedAt` TEXT, PRIMARY KEY(`clientEventId`)",
        emptyList<String>(),
    ),
    OutboxTable(
        "media_outbox",
        "`clientMediaId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `incidentClientEventId` TEXT, `isSos` INTEGER NOT NULL, `localFilePath` TEXT NOT NULL, `capturedAtEpochMs` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `mimeType` TEXT NOT NULL, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `mediaId` TEXT, `uploadUrl` TEXT, `uploadUrlExpiresAtEpochMs` INTEGER, `lastError` TEXT, `createdAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`clientMediaId`)",
        listOf("CREATE INDEX IF NOT EXISTS `index_media_outbox_account_state` ON `media_outbox` (`accountId`, `state`, `isSos`, `createdAtEpochMs`)"),
    ),
    OutboxTable(
        "position_outbox",
        "`sessionId` TEXT NOT NULL, `seq` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `accuracyM` REAL, `speedMps` REAL, `provider` TEXT, `recordedAtEpochMs` INTEGER NOT NULL, `mocked` INTEGER NOT NULL, PRIMARY KEY(`sessionId`, `seq`)",
        listOf("CREATE INDEX IF NOT EXISTS `index_position_outbox_recordedAtEpochMs` ON `position_outbox` (`recordedAtEpochMs`)"),
    ),
    OutboxTable(
        "clock_event_outbox",
        "`clientEventId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `localSessionId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `mocked` INTEGER NOT NULL, `overrideReason` TEXT, `createdAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`clientEventId`)",
        emptyList<String>(),
    ),
    OutboxTable(
        "task_outbox",
        "`clientEventId` TEXT NOT NULL, `instanceId` TEXT NOT NULL, `photoUri` TEXT, `createdAtEpochMs` INTEGER NOT NULL, `accountId` TEXT NOT NULL, PRIMARY KEY(`clientEventId`)",
        emptyList<String>(),
    ),
)

/** The column names of [table] in declared order; empty when the table does not exist. */
internal fun columnNames(database: SupportSQLiteDatabase, table: String): List<String> =
    database.query("PRAGMA table_info(`$table`)").use { cursor ->
        val name = cursor.getColumnIndexOrThrow("name")
        buildList { while (cursor.moveToNext()) add(cursor.getString(name)) }
    }
