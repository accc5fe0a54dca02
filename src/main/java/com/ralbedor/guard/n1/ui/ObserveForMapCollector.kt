/*
 * Converts each untyped value from an upstream flow into the value a typed downstream
 * FlowCollector expects, picking the conversion by the integer classId fixed at construction. emit
 * casts the incoming value to the type its branch assumes, derives a field, list, set, map, pair
 * or count from it, then forwards the result with an unchecked cast to FlowType. A value of a
 * different runtime type makes the cast inside emit throw ClassCastException. The DataStore state
 * branch rethrows stored failures instead of emitting anything.
 */
package com.ralbedor.guard.n1.ui

import androidx.datastore.core.Data
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.State
import androidx.datastore.core.UnInitialized
import androidx.startup.StartupException

import com.google.android.gms.internal.mlkit_vision_common.zzjm
import com.ralbedor.guard.n1.calls.CallView
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.outbox.CheckpointOutboxEntity
import com.ralbedor.guard.n1.outbox.HouseholdEditEntity
import com.ralbedor.guard.n1.outbox.IncidentOutboxEntity
import com.ralbedor.guard.n1.outbox.LogbookEventEntity
import com.ralbedor.guard.n1.outbox.MediaCounts
import com.ralbedor.guard.n1.outbox.MediaOutboxEntity
import com.ralbedor.guard.n1.outbox.ParcelEventEntity
import com.ralbedor.guard.n1.outbox.PorterEventEntity
import com.ralbedor.guard.n1.outbox.PostOrderAckOutboxEntity
import com.ralbedor.guard.n1.outbox.PostOrderAckOutboxItem
import com.ralbedor.guard.n1.outbox.ResidentRequestEntity
import com.ralbedor.guard.n1.outbox.ResidentSosAlertEntity
import com.ralbedor.guard.n1.outbox.TaskOutboxEntity
import com.ralbedor.guard.n1.session.GuardProfile
import com.ralbedor.guard.n1.session.SessionSite
import com.ralbedor.guard.n1.threads.ThreadUnread

import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted value before passing it on; classId selects which mapping applies.
class ObserveForMapCollector<FlowType>(
    private val collector: FlowCollector<FlowType>,
    private val classId: Int,
) : FlowCollector<Any?> {
    /**
     * The casts to List of an entity type and to FlowType cannot be checked at runtime, so a
     * mismatch in those parts only shows up where the downstream code uses the elements.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) = collector.emit(
        when (classId) {
            // A null profile becomes an empty string here, unlike branch 20, which forwards null
            // for the same input.
            0 -> (value as GuardProfile?)?.accountId ?: ""
            // Only a Data state yields a value. ReadException and Final rethrow their stored
            // exceptions, UnInitialized throws IllegalStateException, and any other State subtype
            // throws StartupException, so collection ends with that error.
            1 -> when (val state = value as State<*>) {
                is ReadException<*> -> throw state.readException
                is Final<*> -> throw state.finalException
                is Data<*> -> state.value
                is UnInitialized -> throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                else -> throw StartupException(false)
            }
            2 -> (value as CallView).busy
            3 -> (value as CheckpointOutboxEntity?)?.toItem()
            4 -> (value as List<CheckpointOutboxEntity>).map { it.toItem() }
            // Entities for which zzjm.`readable$app_release` returns null are dropped, so the
            // output list can be shorter than the input.
            5 -> (value as List<HouseholdEditEntity>).mapNotNull { zzjm.`readable$app_release`(it) }
            6 -> (value as List<IncidentOutboxEntity>).map { it.toItem() }
            // Duplicate elements collapse, and the resulting set keeps first-occurrence order.
            7 -> (value as List<*>).toSet()
            8 -> (value as List<LogbookEventEntity>).map { it.toItem() }
            // For example, states "queued", "attention", "linked", "attention" give MediaCounts(1,
            // 2).
            9 -> {
                val states = value as List<MediaOutboxEntity>
                // Rows neither linked nor needing attention, then rows needing attention.
                MediaCounts(
                    states.count { it.state != "linked" && it.state != "attention" },
                    states.count { it.state == "attention" },
                )
            }
            10 -> (value as List<ParcelEventEntity>).map { it.toItem() }
            11 -> (value as List<PorterEventEntity>).map { it.toItem() }
            12 -> (value as List<PostOrderAckOutboxEntity>).map {
                PostOrderAckOutboxItem(
                    it.clientEventId,
                    it.orderId,
                    it.sessionId,
                    it.createdAtEpochMs,
                    it.accountId,
                    it.syncState,
                    it.attempts,
                    it.lastError,
                    it.confirmedAt,
                    it.heldForShiftId,
                )
            }
            13 -> (value as List<ResidentRequestEntity>).map { it.toItem() }
            // Duplicate instanceIds collapse into one entry, so the set holds at most as many ids
            // as there are rows.
            14 -> (value as List<TaskOutboxEntity>).map { it.instanceId }.toSet()
            15 -> (value as List<ResidentSosAlertEntity>).map { it.toAlert() }
            16 -> (value as DutyUiState).queuePending
            17 -> (value as DutyUiState).serverLink is ServerLink.Unreachable
            // Emits a Pair with patrol first and route second.
            18 -> (value as DutyUiState).patrol to (value as DutyUiState).route
            19 -> {
                val last = (value as DutyUiState).sos.last
                // Server id of the last SOS once received and while central has not closed it.
                if (last != null &&
                    (last.delivery == SosDelivery.Received || last.delivery == SosDelivery.DeliveredFromQueue) &&
                    last.central?.closed == null
                ) last.serverId else null
            }
            20 -> (value as GuardProfile?)?.accountId
            21 -> (value as DutyUiState).phase == ShiftPhase.OffDuty
            22 -> ((value as DutyUiState).site as SessionSite?)?.id
            // Three classIds share this branch, and any session that is not DutySession.Active
            // yields null.
            23, 24, 25 -> ((value as DutyUiState).session as? DutySession.Active)?.siteId
            26 -> (value as DutyUiState).patrol
            // Yields a requestId only for OverrideAsk.Waiting with autoCheck true. A Waiting ask
            // with autoCheck false, or any other ask, gives null.
            27 -> ((value as DutyUiState).overrideAsk as? OverrideAsk.Waiting)?.takeIf { it.autoCheck }?.requestId
            // Any classId not matched by this or an earlier branch falls to the last branch, which
            // maps each threadKey to its unread count. When a threadKey repeats, the later entry's
            // count replaces the earlier one.
            28 -> (value as DutyUiState).statusMessage
            else -> (value as List<ThreadUnread>).associate { it.threadKey to it.unread }
        } as FlowType
    )

}
