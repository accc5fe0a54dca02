/*
 * Sets up Room's plumbing for the guard database: one Lazy holder per DAO, the list of tables the
 * invalidation tracker watches, and the same list for clearing. The DAO getters return the Lazy's
 * value, so the first caller creates the DAO and every later call gets that same instance, which
 * holds this database. Flows built by the DAOs re-run their query only when one of the tracked
 * tables changes. The database declares no type converters, views, shadow tables or
 * auto-migrations.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import com.ralbedor.guard.n1.threads.ThreadDao
import com.ralbedor.guard.n1.threads.ThreadDao_Impl
import kotlin.reflect.KClass

/**
 * Room's implementation of [GuardDatabase]: the schema comes from [GuardDatabaseOpenDelegate], and
 * each DAO is built on first use and kept for the life of the database.
 */
@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier")
public class GuardDatabase_Impl : GuardDatabase() {
  /**
   * lazy initializes under a lock by default, so two threads asking at the same moment still get a
   * single IncidentOutboxDao_Impl.
   */
  private val _incidentOutboxDao: Lazy<IncidentOutboxDao> = lazy { IncidentOutboxDao_Impl(this) }

  private val _taskOutboxDao: Lazy<TaskOutboxDao> = lazy { TaskOutboxDao_Impl(this) }

  private val _checkpointOutboxDao: Lazy<CheckpointOutboxDao> = lazy { CheckpointOutboxDao_Impl(this) }

  private val _positionOutboxDao: Lazy<PositionOutboxDao> = lazy { PositionOutboxDao_Impl(this) }

  private val _logbookEventDao: Lazy<LogbookEventDao> = lazy { LogbookEventDao_Impl(this) }

  private val _postOrderAckOutboxDao: Lazy<PostOrderAckOutboxDao> = lazy { PostOrderAckOutboxDao_Impl(this) }

  private val _porterEventDao: Lazy<PorterEventDao> = lazy { PorterEventDao_Impl(this) }

  private val _parcelEventDao: Lazy<ParcelEventDao> = lazy { ParcelEventDao_Impl(this) }

  private val _mediaOutboxDao: Lazy<MediaOutboxDao> = lazy { MediaOutboxDao_Impl(this) }

  private val _residentSosAlertDao: Lazy<ResidentSosAlertDao> = lazy { ResidentSosAlertDao_Impl(this) }

  private val _sosDetailsOutboxDao: Lazy<SosDetailsOutboxDao> = lazy { SosDetailsOutboxDao_Impl(this) }

  private val _logbookNoteDao: Lazy<LogbookNoteDao> = lazy { LogbookNoteDao_Impl(this) }

  private val _logbookEditDao: Lazy<LogbookEditDao> = lazy { LogbookEditDao_Impl(this) }

  /**
   * ThreadDao comes from the threads package, but it is held and served here the same way as the
   * outbox DAOs.
   */
  private val _threadDao: Lazy<ThreadDao> = lazy { ThreadDao_Impl(this) }

  private val _residentRequestDao: Lazy<ResidentRequestDao> = lazy { ResidentRequestDao_Impl(this) }

  private val _householdEditDao: Lazy<HouseholdEditDao> = lazy { HouseholdEditDao_Impl(this) }

  /**
   * Room calls this when it opens the database, and the delegate receives this instance.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegateMarker = GuardDatabaseOpenDelegate(this)

  /** Lets the open delegate hand each new connection to the invalidation tracker. */
  internal fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty, because no table here is an FTS shadow table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty, because no views have to be mapped onto their underlying tables.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Writes to these 18 tables are what make DAO Flows re-run; the list matches clearAllTables
    // name for name.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "checkpoint_outbox", "incident_outbox", "post_order_ack_outbox", "media_outbox", "position_outbox", "clock_event_outbox", "task_outbox", "porter_event_outbox", "parcel_event_outbox", "resident_request_outbox", "logbook_event_outbox", "logbook_note_outbox", "logbook_edit_outbox", "household_edit_outbox", "resident_sos_alerts", "sos_details_outbox", "threads", "thread_messages")
  }

  public override fun clearAllTables() {
    // false tells Room the tables have no foreign keys; every row of all 18 tables is deleted, so
    // every account's queued work goes with it.
    super.performClear(false, "checkpoint_outbox", "incident_outbox", "post_order_ack_outbox", "media_outbox", "position_outbox", "clock_event_outbox", "task_outbox", "porter_event_outbox", "parcel_event_outbox", "resident_request_outbox", "logbook_event_outbox", "logbook_note_outbox", "logbook_edit_outbox", "household_edit_outbox", "resident_sos_alerts", "sos_details_outbox", "threads", "thread_messages")
  }

  /**
   * Empty, because every column maps to a SQLite type without a converter.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = emptyMap()

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  /**
   * No auto-migrations are declared, so this returns none.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

  public override fun incidentOutboxDao(): IncidentOutboxDao = _incidentOutboxDao.value

  public override fun taskOutboxDao(): TaskOutboxDao = _taskOutboxDao.value

  public override fun checkpointOutboxDao(): CheckpointOutboxDao = _checkpointOutboxDao.value

  public override fun positionOutboxDao(): PositionOutboxDao = _positionOutboxDao.value

  public override fun logbookEventDao(): LogbookEventDao = _logbookEventDao.value

  public override fun postOrderAckOutboxDao(): PostOrderAckOutboxDao = _postOrderAckOutboxDao.value

  public override fun porterEventDao(): PorterEventDao = _porterEventDao.value

  public override fun parcelEventDao(): ParcelEventDao = _parcelEventDao.value

  public override fun mediaOutboxDao(): MediaOutboxDao = _mediaOutboxDao.value

  public override fun residentSosAlertDao(): ResidentSosAlertDao = _residentSosAlertDao.value

  public override fun sosDetailsOutboxDao(): SosDetailsOutboxDao = _sosDetailsOutboxDao.value

  public override fun logbookNoteDao(): LogbookNoteDao = _logbookNoteDao.value

  public override fun logbookEditDao(): LogbookEditDao = _logbookEditDao.value

  public override fun threadDao(): ThreadDao = _threadDao.value

  public override fun residentRequestDao(): ResidentRequestDao = _residentRequestDao.value

  public override fun householdEditDao(): HouseholdEditDao = _householdEditDao.value

}
