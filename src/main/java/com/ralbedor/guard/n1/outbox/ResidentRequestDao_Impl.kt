/*
 * Writes updates of a ResidentRequestEntity to a RoomDatabase, delegating row binding to an update
 * adapter.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import com.ralbedor.guard.n1.threads.EntityInsertionBinder
import com.ralbedor.guard.n1.threads.LogbookNoteUpdateAdapter

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier", "ConvertToStringTemplate")
public class ResidentRequestDao_Impl(
  __db: RoomDatabase,
) {
  public val __db: RoomDatabase

  public val __insertAdapterOfResidentRequestEntity: EntityInsertionBinder
    = EntityInsertionBinder(12)

  public val __updateAdapterOfResidentRequestEntity: LogbookNoteUpdateAdapter = LogbookNoteUpdateAdapter(8)

  /**
   * The constructor parameter has the same name as the property, so this.__db is needed to set the
   * field.
   */
  init {
    this.__db = __db
  }

  /**
   * The flags passed to performSuspending ask for a writable connection inside a transaction, and
   * the adapter binds the entity.
   */
  public suspend fun update(entity: ResidentRequestEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfResidentRequestEntity.handle(_connection, entity)
  }
}
