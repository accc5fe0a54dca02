package com.ralbedor.guard.n1.outbox

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress(names = ["all"])
class PorterEventDao_Impl(
    __db: RoomDatabase,
) : PorterEventDao {
    private val __db: RoomDatabase = __db

    private val __insertAdapterOfPorterEventEntity: EntityInsertAdapter<PorterEventEntity> =
        object : EntityInsertAdapter<PorterEventEntity>() {
            // OR ABORT makes a constraint violation fail the statement with an exception instead
            // of replacing or skipping the row.
            override fun createQuery(): String =
                "INSERT OR ABORT INTO `porter_event` (`id`,`clientNoteId`,`kind`,`unitLabel`,`personFound`,`logNumber`,`roundLogId`,`createdAtMs`,`receivedAtMs`) VALUES (?,?,?,?,?,?,?,?,?)"

            override fun bind(
                statement: SQLiteStatement,
                entity: PorterEventEntity,
            ) {
                // The id is always bound as null, so entity.id plays no part in an insert.
                // insertAndReturnId gives back the row id the insert produced.
                statement.bindNull(1)
                statement.bindText(2, entity.clientNoteId)
                statement.bindText(3, entity.kind)
                statement.bindText(4, entity.unitLabel)
                // The nullable Boolean stays three-state: null binds NULL, false binds 0 and true
                // binds 1.
                val _tmpPersonFound: Int? =
                    when (entity.personFound) {
                        null -> null
                        false -> 0
                        true -> 1
                    }
                if (_tmpPersonFound == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindLong(5, _tmpPersonFound.toLong())
                }
                // The Int widens to Long without loss, and null binds NULL.
                val _tmpLogNumber: Int? = entity.logNumber
                if (_tmpLogNumber == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmpLogNumber.toLong())
                }
                val _tmpRoundLogId: String? = entity.roundLogId
                if (_tmpRoundLogId == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpRoundLogId)
                }
                statement.bindLong(8, entity.createdAtMs)
                statement.bindLong(9, entity.receivedAtMs)
            }
        }

    private val __updateAdapterOfPorterEventEntity: EntityDeleteOrUpdateAdapter<PorterEventEntity> =
        object : EntityDeleteOrUpdateAdapter<PorterEventEntity>() {
            // The id is both set to and matched against entity.id, so an update never moves a row
            // to a new key. If no row has that id, nothing changes.
            override fun createQuery(): String =
                "UPDATE OR ABORT `porter_event` SET `id` = ?,`clientNoteId` = ?,`kind` = ?,`unitLabel` = ?,`personFound` = ?,`logNumber` = ?,`roundLogId` = ?,`createdAtMs` = ?,`receivedAtMs` = ? WHERE `id` = ?"

            override fun bind(
                statement: SQLiteStatement,
                entity: PorterEventEntity,
            ) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.clientNoteId)
                statement.bindText(3, entity.kind)
                statement.bindText(4, entity.unitLabel)
                val _tmpPersonFound: Int? =
                    when (entity.personFound) {
                        null -> null
                        false -> 0
                        true -> 1
                    }
                if (_tmpPersonFound == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindLong(5, _tmpPersonFound.toLong())
                }
                val _tmpLogNumber: Int? = entity.logNumber
                if (_tmpLogNumber == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmpLogNumber.toLong())
                }
                val _tmpRoundLogId: String? = entity.roundLogId
                if (_tmpRoundLogId == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpRoundLogId)
                }
                statement.bindLong(8, entity.createdAtMs)
                statement.bindLong(9, entity.receivedAtMs)
                // Position 10 is the WHERE id. Positions are 1-based and follow the column order
                // of the query.
                statement.bindLong(10, entity.id)
            }
        }

    /**
     * Each write runs as a non-read-only call inside a transaction on a suspending connection.
     */
    override suspend fun insert(event: PorterEventEntity): Long =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfPorterEventEntity.insertAndReturnId(_connection, event)
        }

    /**
     * The affected row count from handle is dropped, so the caller is not told when no row
     * matched.
     */
    override suspend fun update(event: PorterEventEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            __updateAdapterOfPorterEventEntity.handle(_connection, event)
        }
}
