/*
 * Routes one argument to one of nineteen behaviours, picked by a classId fixed at construction, so
 * one function type can serve as many DutyViewModel callbacks. Most branches take a String key and
 * return a Room Flow over a single outbox table, reached through a DAO held by a model field. Some
 * branches pass that flow through a mapping or a further wrapper that also receives the key.
 * Branch 16 returns a plain value, and branch 11 moves its upstream onto the IO dispatcher. Each
 * invoke builds a new cold flow, and no query runs until that flow is collected.
 */
package com.ralbedor.guard.n1.ui

import androidx.room.`TransactorKt$$ExternalSyntheticLambda0`
import androidx.room.coroutines.`FlowUtil$createFlow$$inlined$map$1`
import androidx.room.coroutines.createFlow
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.logbook.`LogbookBook$$ExternalSyntheticLambda0`
import com.ralbedor.guard.n1.outbox.CheckpointOutboxDao_Impl
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import com.ralbedor.guard.n1.outbox.IncidentOutboxDao_Impl
import com.ralbedor.guard.n1.outbox.IncidentOutboxRepository
import com.ralbedor.guard.n1.outbox.LogbookEditDao_Impl
import com.ralbedor.guard.n1.outbox.LogbookEventDao_Impl
import com.ralbedor.guard.n1.outbox.LogbookNoteDao_Impl
import com.ralbedor.guard.n1.outbox.MediaOutboxDao_Impl
import com.ralbedor.guard.n1.outbox.ParcelEventDao_Impl
import com.ralbedor.guard.n1.outbox.PorterEventDao_Impl
import com.ralbedor.guard.n1.outbox.PositionOutboxDao_Impl
import com.ralbedor.guard.n1.outbox.PositionOutboxRepository
import com.ralbedor.guard.n1.outbox.ResidentRequestDao_Impl
import com.ralbedor.guard.n1.outbox.SosDetailsOutboxDao_Impl
import com.ralbedor.guard.n1.outbox.SosDetailsOutboxRepository
import com.ralbedor.guard.n1.outbox.TaskOutboxDao_Impl
import com.ralbedor.guard.n1.parcel.`ParcelBook$$ExternalSyntheticLambda1`
import io.sentry.CombinedScopeView
import io.sentry.JsonObjectSerializer
import io.sentry.Scope
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.`FlowKt__ErrorsKt$catch$$inlined$unsafeFlow$1`
import kotlinx.coroutines.flow.SafeFlow
import kotlinx.coroutines.flow.internal.ChannelFlowOperatorImpl
import kotlinx.coroutines.flow.internal.FusibleFlow
import okhttp3.ConnectionPool
import okhttp3.Dispatcher

/**
 * The model supplies every repository and DAO read below, and classId selects the branch, so an
 * instance always behaves the same way for its whole life.
 */
class DutyViewModelLambda31(
    val model: DutyViewModel,
    val classId: Int,
) : (Any?) -> Any? {

    /**
     * Each branch returns from inside the when, and each casts the argument itself, so a null or
     * wrongly typed argument throws at the cast before any DAO or repository is touched.
     */
    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val outbox: CheckpointOutboxRepository = model.outbox
        val dao: CheckpointOutboxDao_Impl = outbox.dao
        // createFlow runs the query block against the database and runs it again whenever
        // checkpoint_outbox is invalidated, so collectors get fresh rows after every write to that
        // table.
        return createFlow(dao.__db, arrayOf("checkpoint_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 2))
            }
            1 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val mediaOutbox: JsonObjectSerializer = model.mediaOutbox
        val dao = mediaOutbox.jsonReflectionObjectSerializer as MediaOutboxDao_Impl
        val rows = createFlow(dao.__db, arrayOf("media_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 14))
        // The row flow is wrapped in a mapping stage before it is returned, so collectors receive
        // the mapped value rather than the raw rows.
        return `ThreadsViewModel$state$lambda$5$$inlined$map$1`(rows, 7)
            }
            2 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val incidentOutbox: IncidentOutboxRepository = model.incidentOutbox
        val dao: IncidentOutboxDao_Impl = incidentOutbox.dao
        return createFlow(dao.__db, arrayOf("incident_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 7))
            }
            3 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        // This branch goes through the repository's observePending instead of the DAO, and the
        // resulting flow is then wrapped together with the key.
        val pending = model.incidentOutbox.observePending()
        return `FlowKt__ErrorsKt$catch$$inlined$unsafeFlow$1`(4, pending, s)
            }
            4 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val dao: CheckpointOutboxDao_Impl = model.outbox.dao
        // The query lambda here takes no key, so the same checkpoint query runs whatever the key
        // is, and the key reaches only the outer wrapper.
        val rows = createFlow(dao.__db, arrayOf("checkpoint_outbox"), `TransactorKt$$ExternalSyntheticLambda0`(29))
        val mapped = `ThreadsViewModel$state$lambda$5$$inlined$map$1`(rows, 2)
        return `FlowKt__ErrorsKt$catch$$inlined$unsafeFlow$1`(5, mapped, s)
            }
            5 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val porterOutbox: CombinedScopeView = model.porterOutbox
        val dao = porterOutbox.globalScope as PorterEventDao_Impl
        // Same pattern as the other single-table branches: the key goes into the query lambda, and
        // the flow re-emits on changes to porter_event_outbox.
        return createFlow(dao.__db, arrayOf("porter_event_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 20))
            }
            6 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val parcelOutbox: ConnectionPool = model.parcelOutbox
        val dao = parcelOutbox.delegate as ParcelEventDao_Impl
        return createFlow(dao.__db, arrayOf("parcel_event_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 19))
            }
            7 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val logbookOutbox: Dispatcher = model.logbookOutbox
        val dao = logbookOutbox.executorServiceOrNull as LogbookEventDao_Impl
        return createFlow(dao.__db, arrayOf("logbook_event_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 12))
            }
            8 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val residentRequestOutbox: ConnectionPool = model.residentRequestOutbox
        val dao = residentRequestOutbox.delegate as ResidentRequestDao_Impl
        return createFlow(dao.__db, arrayOf("resident_request_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 23))
            }
            9 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        // Delegates entirely to the threads member, passing the key through unchanged.
        return model.threads.observeOutboxCount(s)
            }
            10 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val taskOutbox: JsonObjectSerializer = model.taskOutbox
        val dao = taskOutbox.jsonReflectionObjectSerializer as TaskOutboxDao_Impl
        val rows = createFlow(dao.__db, arrayOf("task_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 28))
        return `ThreadsViewModel$state$lambda$5$$inlined$map$1`(rows, 11)
            }
            11 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val positionOutbox: PositionOutboxRepository = model.positionOutbox
        val dao: PositionOutboxDao_Impl = positionOutbox.dao
        val rows = createFlow(dao.__db, arrayOf("position_outbox"), `ParcelBook$$ExternalSyntheticLambda1`(16))
        // The mapping stage receives the repository and the key as well as the rows.
        var flow: Flow<Any?> = `FlowUtil$createFlow$$inlined$map$1`(rows, positionOutbox, s, 1)
        // Run the upstream on the IO dispatcher
        val scheduler = Dispatchers.IO
        // A flow context must not carry a Job, so require throws IllegalArgumentException, with
        // the context in its message, if the dispatcher ever held one.
        require(scheduler[Job] == null) { "Flow context cannot contain job in it. Had $scheduler" }
        // Dispatchers.IO is never EmptyCoroutineContext, so this step always runs. A fusible flow
        // absorbs the dispatcher into its own channel, and any other flow is wrapped in a
        // ChannelFlowOperatorImpl that collects it on IO.
        if (scheduler != EmptyCoroutineContext) {
            flow = if (flow is FusibleFlow<*>) flow.fuse(scheduler) else ChannelFlowOperatorImpl(flow, scheduler)
        }
        // SafeFlow turns the given block into a cold flow, so the outer stage is created anew for
        // each collector while the upstream runs on IO.
        return SafeFlow(`DutyHomeKt$settledGpsQueue$2`(flow, `DutyHomeKt$settledGpsQueue$1`.INSTANCE, null))
            }
            12 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        // Returns the resident SOS observation for the key as it is.
        return model.residentSos.observe(s)
            }
            13 -> {
        val s = o as String
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val sosDetails: SosDetailsOutboxRepository = model.sosDetails
        val dao: SosDetailsOutboxDao_Impl = sosDetails.dao
        return createFlow(dao.__db, arrayOf("sos_details_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 26))
            }
            14 -> {
        val s = o as String
        val incidentOutbox: IncidentOutboxRepository = model.incidentOutbox
        val dao: IncidentOutboxDao_Impl = incidentOutbox.dao
        val rows = createFlow(dao.__db, arrayOf("incident_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 8))
        val mapped = `ThreadsViewModel$state$lambda$5$$inlined$map$1`(rows, 5)
        // Unlike branch 2, the incident rows are first mapped and then wrapped with the key, so
        // collectors see the wrapped result, not the rows.
        return `FlowKt__ErrorsKt$catch$$inlined$unsafeFlow$1`(3, mapped, s)
            }
            15 -> {
        val s = o as String
        val logbookNotes: Scope.SessionPair = model.logbookNotes
        val dao = logbookNotes.previous as LogbookNoteDao_Impl
        return createFlow(dao.__db, arrayOf("logbook_note_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 13))
            }
            16 -> {
        // The cast still throws if the argument is not a DutyUiState, even though the result comes
        // from the model alone.
        val state = o as DutyUiState
        DutyViewModel.RESIDENT_SOS_ACTIONS
        val shift: WorkingShift? = model.ownedDuty()
        // Gives null when ownedDuty returns null, and otherwise that shift's siteId.
        return shift?.siteId
            }
            17 -> {
        val s = o as String
        val logbookEdits: ConnectionPool = model.logbookEdits
        val dao = logbookEdits.delegate as LogbookEditDao_Impl
        // The query re-runs and emits again whenever logbook_edit_outbox is invalidated.
        return createFlow(dao.__db, arrayOf("logbook_edit_outbox"), `LogbookBook$$ExternalSyntheticLambda0`(s, 9))
            }
            else -> {
        val s = o as String
        // Every classId outside 0 to 17 lands here, negatives included. Pending incidents are
        // mapped with both the key and the model.
        val pending = model.incidentOutbox.observePending()
        return `FlowUtil$createFlow$$inlined$map$1`(pending, s, model, 2)
            }
        }
    }
}
