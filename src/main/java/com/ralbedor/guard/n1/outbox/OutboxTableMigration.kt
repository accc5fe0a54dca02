/*
 * Upgrade steps for schema versions 5 to 10 that create whole outbox tables or rebuild existing
 * ones, chosen by the step number the ladder in GuardDatabase passes in. Room calls migrate once
 * for each version range an install crosses, in ascending order, on the database being upgraded.
 * Step 0 changes nothing, and step 1 rebuilds every table listed in V7_TABLES. The remaining
 * branches each create one queue table together with its index.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Schema steps that create or rebuild whole outbox tables. [version] selects which step runs.
 */
internal class OutboxTableMigration(
    startVersion: Int,
    endVersion: Int,
    private val version: Int
) : Migration(startVersion, endVersion) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // The step number is separate from startVersion and endVersion. Any value other than 0 to
        // 3 falls to the else branch, which the ladder uses as step 4 for 9 -> 10.
        when (version) {
            // This empty step still has to exist so Room can find a path from 5 to 6. Without it,
            // upgrades from 5 or below would fail.
            0 -> {
                // Sense canvis d'esquema.
            }
            1 -> {
                // Reconstrueix cada taula amb l'esquema v7.
                for (table in V7_TABLES) {
                    // The rebuilt table is created under a temporary name first, so the old table
                    // and its rows stay readable while the data is copied across.
                    val temp = table.name + "_v7"
                    database.execSQL("CREATE TABLE `$temp` (${table.columns})")
                    // Preserva les files de les columnes comunes si la taula ja existia.
                    val oldCols = columnNames(database, table.name)
                    // An empty column list is taken to mean the table is absent. In that case
                    // nothing is copied and the new table is simply renamed into place.
                    if (oldCols.isNotEmpty()) {
                        val newCols = columnNames(database, temp)
                        // Only columns present in both tables are copied. They are listed in the
                        // new table's order and the same list is used for INSERT and SELECT, so
                        // values line up by name. For example, old (a, b, c) and new (a, b, d)
                        // copies a and b, drops c, and leaves d at its default.
                        val shared = newCols.filter { it in oldCols }.joinToString { "`$it`" }
                        database.execSQL("INSERT INTO `$temp` ($shared) SELECT $shared FROM `${table.name}`")
                        // Dropping the old table also drops its indexes, which frees their names
                        // for the index statements run after the rename.
                        database.execSQL("DROP TABLE `${table.name}`")
                    }
                    database.execSQL("ALTER TABLE `$temp` RENAME TO `${table.name}`")
                    // The index statements run only once the rebuilt table carries its final name.
                    for (index in table.indices) {
                        database.execSQL(index)
                    }
                }
            }
            2 -> {
                // IF NOT EXISTS leaves an existing porter_event_outbox untouched, columns
                // included, so this step never reshapes a table that is already present.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `porter_event_outbox` (
                        `clientEventId` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `siteId` TEXT NOT NULL,
                        `kind` TEXT NOT NULL,
                        `visitLocalId` TEXT NOT NULL,
                        `serverVisitId` TEXT,
                        `personType` TEXT NOT NULL,
                        `docType` TEXT NOT NULL,
                        `docNumber` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `unitId` TEXT,
                        `unitLabel` TEXT,
                        `capturedAt` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `syncState` TEXT NOT NULL DEFAULT 'LOCAL',
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `lastError` TEXT,
                        PRIMARY KEY(`clientEventId`)
                    )
                    """.trimIndent()
                )
                // The index covers accountId, siteId and createdAtEpochMs in that order. Its name
                // and columns must match what Room expects for the entity, because Room checks the
                // schema after migrating.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_porter_event_outbox_account_site` ON `porter_event_outbox` (`accountId`, `siteId`, `createdAtEpochMs`)",
                )
            }
            3 -> {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `parcel_event_outbox` (
                        `clientEventId` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `siteId` TEXT NOT NULL,
                        `kind` TEXT NOT NULL,
                        `parcelLocalId` TEXT NOT NULL,
                        `serverParcelId` TEXT,
                        `unitId` TEXT NOT NULL,
                        `unitLabel` TEXT,
                        `carrier` TEXT NOT NULL,
                        `tracking` TEXT,
                        `collectorName` TEXT,
                        `capturedAt` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `syncState` TEXT NOT NULL DEFAULT 'LOCAL',
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `lastError` TEXT,
                        PRIMARY KEY(`clientEventId`)
                    )
                    """.trimIndent()
                )
                // This is the same account, site and time index pattern as porter_event_outbox,
                // here on the parcel queue.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_parcel_event_outbox_account_site` ON `parcel_event_outbox` (`accountId`, `siteId`, `createdAtEpochMs`)",
                )
            }
            else -> {
                // Reached as step 4 (9 -> 10). Later steps in VersionedOutboxMigration add
                // dutySessionId (step 7) and morePhotos (step 15) to this table.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `logbook_event_outbox` (
                        `clientEventId` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `siteId` TEXT NOT NULL,
                        `entryType` TEXT NOT NULL,
                        `title` TEXT NOT NULL,
                        `body` TEXT NOT NULL,
                        `capturedAt` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `photoPath` TEXT,
                        `photoSha256` TEXT,
                        `photoSizeBytes` INTEGER,
                        `clientMediaId` TEXT,
                        `mediaId` TEXT,
                        `serverEntryId` TEXT,
                        `syncState` TEXT NOT NULL DEFAULT 'LOCAL',
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `lastError` TEXT,
                        PRIMARY KEY(`clientEventId`)
                    )
                    """.trimIndent()
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_logbook_event_outbox_account_site` ON `logbook_event_outbox` (`accountId`, `siteId`, `createdAtEpochMs`)",
                )
            }
        }
    }
}
