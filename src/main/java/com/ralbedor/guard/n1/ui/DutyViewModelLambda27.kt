/*
 * Turns location fixes into a debounced inside-the-radius flag and builds flows over pending
 * outbox rows. The RadiusWatch lives on the model and keeps its timers and count between calls.
 * Each result therefore depends on earlier fixes, and the timing checks assume fixes arrive in
 * increasing elapsedRealtimeNanos order. The outbox cases open a Room flow on one table, filtered
 * by an account id and a patrol or site id, and then wrap it or deduplicate it.
 */
package com.ralbedor.guard.n1.ui

import androidx.room.coroutines.createFlow
import com.ralbedor.guard.n1.duty.Geofence
import com.ralbedor.guard.n1.duty.RadiusWatch
import com.ralbedor.guard.n1.duty.isValid
import com.ralbedor.guard.n1.location.DutyLocationFix
import com.ralbedor.guard.n1.outbox.LogbookEventDao_Impl
import com.ralbedor.guard.n1.outbox.ParcelEventDao_Impl
import com.ralbedor.guard.n1.outbox.PorterEventDao_Impl
import com.ralbedor.guard.n1.outbox.ResidentRequestDao_Impl
import com.ralbedor.guard.n1.parcel.ParcelBookLambda4
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.max

/**
 * Case 0 folds a new location fix into the duty state and updates the radius watch;
 * the other cases build the outbox flows for an account and a patrol or site.
 */
class DutyViewModelLambda27(private val model: DutyViewModel, private val classId: Int) : (Any?, Any?) -> Any? {
  override fun invoke(v1: Any?, v2: Any?): Any? {
    when (classId) {
      0 -> {
        val state = v1 as DutyUiState
        val fix = v2 as DutyLocationFix?
        val geofence = state.site?.geofence
        val radiusWatch = model.radiusWatch
        // This stays false when there is no geofence or no fix; otherwise it takes the committed
        // flag.
        var insideRadius = false
        if (geofence != null && fix != null) {
          val point = fix.point
          // Mocked, invalid or coarse (over 100 m) fixes count as neutral
          val reading = if (!point.mocked && isValid(point)) {
            val accuracyM = point.accuracyM
            // A missing accuracy is accepted; only a reported accuracy above 100 m makes the fix
            // neutral.
            if (accuracyM == null || !(accuracyM > 100.0)) {
              val distanceMeters = Geofence.distanceMeters(geofence.center, point)
              val radiusMeters = geofence.radiusMeters
              if (distanceMeters <= radiusMeters) {
                RadiusWatch.Reading.Inside
              } else if (distanceMeters > max(accuracyM ?: 0.0, 50.0) + radiusMeters) {
                RadiusWatch.Reading.Outside
              } else {
                RadiusWatch.Reading.Neutral
              }
            } else {
              RadiusWatch.Reading.Neutral
            }
          } else {
            RadiusWatch.Reading.Neutral
          }
          val elapsedRealtimeNanos = fix.elapsedRealtimeNanos
          when (reading) {
            RadiusWatch.Reading.Outside -> {
              // Any outside reading restarts the inside timer, so entry needs a run of inside
              // readings that outside readings do not interrupt; neutral readings leave the timer
              // running.
              radiusWatch.mOps = null
              // Outside readings only count after entry has been committed; before that they only
              // reset the inside timer.
              if (radiusWatch.mCommitted) {
                // mManager holds the time of the first outside reading in the current run; that
                // first reading stores its own timestamp.
                val outsideSince = radiusWatch.mManager as Long? ?: elapsedRealtimeNanos.also { radiusWatch.mManager = it }
                // Leaving needs at least two outside fixes spread over 10 s
                if (++radiusWatch.mIndex >= 2 && elapsedRealtimeNanos - outsideSince >= 10_000_000_000L) {
                  radiusWatch.mOps = null
                  radiusWatch.mManager = null
                  radiusWatch.mIndex = 0
                  radiusWatch.mCommitted = false
                }
              }
            }
            RadiusWatch.Reading.Inside -> {
              // An inside reading cancels a pending exit by clearing the outside start time and
              // the count.
              radiusWatch.mManager = null
              radiusWatch.mIndex = 0
              val insideSince = radiusWatch.mOps as Long? ?: elapsedRealtimeNanos.also { radiusWatch.mOps = it }
              // Entering needs 15 s inside the radius
              if (!radiusWatch.mCommitted && elapsedRealtimeNanos - insideSince >= 15_000_000_000L) {
                radiusWatch.mCommitted = true
              }
            }
            RadiusWatch.Reading.Neutral -> {}
          }
          // Only committed transitions change the result, so a neutral fix keeps the previous
          // value.
          insideRadius = radiusWatch.mCommitted
        } else {
          // Without a geofence or a fix the watch resets fully, so the next entry again needs the
          // full 15 s.
          radiusWatch.mOps = null
          radiusWatch.mManager = null
          radiusWatch.mIndex = 0
          radiusWatch.mCommitted = false
        }
        // The new fix is stored even when it did not count toward the watch.
        return state.copy(currentFix = fix, snappedRadius = insideRadius)
      }
      1 -> {
        val account = v1 as String
        val patrolId = v2 as String
        val dao = model.outbox.dao
        // Room's createFlow runs the query again whenever the named table changes.
        val flow = createFlow(dao.__db, arrayOf("checkpoint_outbox"), ParcelBookLambda4(6, account, patrolId))
        return ThreadsViewModelStateMap(flow, 1)
      }
      2 -> {
        val accountId = v1 as String
        val localPatrolId = v2 as String
        val dao = model.outbox.dao
        // Unlike the other cases, this one returns the flow without wrapping it and only drops
        // repeated equal results.
        return createFlow(dao.__db, arrayOf("checkpoint_outbox"), ParcelBookLambda4(4, accountId, localPatrolId))
          .distinctUntilChanged()
      }
      3 -> {
        val accountId = v1 as String
        val siteId = v2 as String
        // The `as` cast throws if this property holds a different type; the remaining cases reach
        // their DAOs the same way.
        val dao = model.porterOutbox.globalScope as PorterEventDao_Impl
        val flow = createFlow(dao.__db, arrayOf("porter_event_outbox"), ParcelBookLambda4(19, accountId, siteId))
        return ThreadsViewModelStateMap(flow, 9)
      }
      4 -> {
        val accountId = v1 as String
        val siteId = v2 as String
        val dao = model.logbookOutbox.executorServiceOrNull as LogbookEventDao_Impl
        val flow = createFlow(dao.__db, arrayOf("logbook_event_outbox"), ParcelBookLambda4(14, accountId, siteId))
        return ThreadsViewModelStateMap(flow, 6)
      }
      5 -> {
        val accountId = v1 as String
        val siteId = v2 as String
        val dao = model.householdEdits.dao
        val flow = createFlow(dao.__db, arrayOf("household_edit_outbox"), ParcelBookLambda4(7, accountId, siteId))
        return ThreadsViewModelStateMap(flow, 3)
      }
      6 -> {
        val accountId = v1 as String
        val siteId = v2 as String
        val dao = model.parcelOutbox.delegate as ParcelEventDao_Impl
        val flow = createFlow(dao.__db, arrayOf("parcel_event_outbox"), ParcelBookLambda4(18, accountId, siteId))
        return ThreadsViewModelStateMap(flow, 8)
      }
      else -> {
        val accountId = v1 as String
        val siteId = v2 as String
        val dao = model.residentRequestOutbox.delegate as ResidentRequestDao_Impl
        val flow = createFlow(dao.__db, arrayOf("resident_request_outbox"), ParcelBookLambda4(25, accountId, siteId))
        return ThreadsViewModelStateMap(flow, 10)
      }
    }
  }
}
