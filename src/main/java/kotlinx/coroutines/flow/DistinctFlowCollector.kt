/*
 * Implements several flow operators in one FlowCollector, choosing the operator in emit by the
 * integer kind that each constructor sets. The constructors store each kind's state in owner,
 * collector and previousKey, and emit casts those fields back. A kind therefore only works when
 * its fields hold exactly what its branch expects. Across the emits of one collection, state lives
 * in Ref holders: the previous value (kind 0), the running job (kind 1) or the matched flag (kind
 * 5). The other kinds either map each upstream value and emit the result (kinds 2 to 4) or emit
 * inside a given context (kind 6).
 */
package kotlinx.coroutines.flow

import androidx.compose.material3.internal.AnchoredDragFinishedSignal
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import com.ralbedor.guard.n1.incident.IncidentTypes
import com.ralbedor.guard.n1.logbook.LogbookQueuedIncident
import com.ralbedor.guard.n1.outbox.IncidentOutboxItem
import com.ralbedor.guard.n1.outbox.PositionOutboxRepository
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.ui.DutyViewModel
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.internal.NULL
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements
import kotlinx.coroutines.launch

/**
 * Shared collector whose behaviour on [emit] is chosen by [kind]; what [owner], [collector]
 * and [previousKey] hold depends on that kind.
 */
@Suppress("UNCHECKED_CAST")
internal class `DistinctFlowImpl$collect$2` : FlowCollector<Any?> {
    @JvmField val kind: Int
    @JvmField val owner: Any?
    @JvmField val collector: Any?
    @JvmField val previousKey: Any?

    /** Drops values while [predicate] holds; [matched] turns true once it first fails. */
    constructor(matched: Ref.BooleanRef, collector: FlowCollector<*>, predicate: suspend (Any?) -> Boolean) {
        kind = 5
        owner = matched
        this.collector = collector
        previousKey = predicate
    }

    /** Restarts [block] in [scope] for every value, cancelling the job kept in [previousJob]. */
    constructor(previousJob: Ref.ObjectRef<Job?>, scope: CoroutineScope, block: suspend (Any?) -> Unit) {
        kind = 1
        previousKey = previousJob
        owner = scope
        collector = block
    }

    /** Passes on a value only when it is not equivalent to the previous one. */
    constructor(impl: DistinctFlowImpl<*>, previousKey: Ref.ObjectRef<Any?>, collector: FlowCollector<*>) {
        kind = 0
        owner = impl
        this.previousKey = previousKey
        this.collector = collector
    }

    /**
     * Generic constructor, the only way to build kinds 2, 3 and 4; callers must place values in
     * the slots that the branch reads, e.g. kind 2 needs a RoomDatabase in owner and a connection
     * function in previousKey.
     */
    constructor(collector: FlowCollector<*>, owner: Any?, previousKey: Any?, kind: Int) {
        this.kind = kind
        this.collector = collector
        this.owner = owner
        this.previousKey = previousKey
    }

    /** Emits into [collector] inside [context] without dispatching. */
    constructor(collector: FlowCollector<*>, context: CoroutineContext) {
        kind = 6
        owner = context
        previousKey = threadContextElements(context)
        // Wraps the downstream emit as a function so the else branch can hand it to
        // withContextUndispatched together with the value.
        val emitRef: suspend (Any?) -> Unit = { value -> (collector as FlowCollector<Any?>).emit(value) }
        this.collector = emitRef
    }
    
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val impl = owner as DistinctFlowImpl<*>
                val previous = previousKey as Ref.ObjectRef<Any?>
                // NULL marks that nothing has passed yet, so the first value always goes through;
                // with plain equality, upstream 1, 1, 2 emits 1 then 2.
                if (previous.element === NULL || !impl.areEquivalent(previous.element, value)) {
                    previous.element = value
                    (collector as FlowCollector<Any?>).emit(value)
                }
            }
            1 -> {
                val previousJob = previousKey as Ref.ObjectRef<Job?>
                // Cancels the previous block and waits for it to finish before launching the next,
                // so this collector never has two blocks running at once.
                previousJob.element?.let {
                    it.cancel(AnchoredDragFinishedSignal())
                    it.join()
                }
                val block = collector as suspend (Any?) -> Unit
                val scope = owner as CoroutineScope
                // UNDISPATCHED starts the block in the emitting coroutine right away, so it runs
                // up to its first suspension before emit returns.
                previousJob.element = scope.launch(start = CoroutineStart.UNDISPATCHED) { block(value) }
            }
            2 -> {
                // Re-runs the query whenever the observed tables change
                val downstream = collector as FlowCollector<Any?>
                // Runs the stored function on a database connection and emits its result; the
                // upstream value only triggers the query and is otherwise unused.
                val result = performSuspending(
                    owner as RoomDatabase,
                    true,
                    false,
                    previousKey as (SQLiteConnection) -> Any?
                )
                downstream.emit(result)
            }
            3 -> {
                // The list and the stored string go to pendingOf, and its result is emitted
                // unchanged.
                val pending = (owner as PositionOutboxRepository).pendingOf(value as List<Nothing>, previousKey as String)
                (collector as FlowCollector<Any?>).emit(pending)
            }
            4 -> {
                // Queued incidents of the signed-in account, shown in the logbook
                val items = value as List<IncidentOutboxItem>
                // Incident types are read from the view model state at every emission, so labels
                // follow the current state.
                val types = (previousKey as DutyViewModel)._state.value.incidentTypes
                val accountId = owner as String
                // When the account id in owner is blank, every item is filtered out and an empty
                // list is emitted.
                val queued = items
                    .filter { item ->
                        item.kind == "incident" && accountId.isNotBlank() && item.accountId == accountId
                    }
                    .map { item ->
                        val label = (IncidentTypes.defaults + types)
                            .firstOrNull { it.key == item.typeKey }
                            ?.label ?: "Incidente"
                        // Falls back to createdAtEpochMs when no capture time is set; the Instant
                        // prints as ISO-8601 text in UTC.
                        val capturedAt = Instant.ofEpochMilli(item.capturedTimeEpochMs ?: item.createdAtEpochMs).toString()
                        // Any sync state other than "ATTENTION" is shown as Local.
                        val stage = if (item.syncState == "ATTENTION") PorterSyncStage.Attention else PorterSyncStage.Local
                        LogbookQueuedIncident(item.clientEventId, item.siteId, item.title, item.notes, label, capturedAt, stage)
                    }
                (collector as FlowCollector<Any?>).emit(queued)
            }
            5 -> {
                val matched = owner as Ref.BooleanRef
                val downstream = collector as FlowCollector<Any?>
                // Once the predicate has failed, it is never called again; with predicate x < 3,
                // upstream 1, 2, 5, 1 emits 5 and 1.
                if (matched.element) {
                    downstream.emit(value)
                } else if (!(previousKey as suspend (Any?) -> Boolean)(value)) {
                    matched.element = true
                    downstream.emit(value)
                }
            }
            else -> {
                // Handles kind 6 and any unknown kind; previousKey must hold the context's thread
                // elements, which the !! asserts are present.
                withContextUndispatched(
                    owner as CoroutineContext,
                    value,
                    previousKey!!,
                    collector as suspend (Any?) -> Unit
                )
            }
        }
    }
}
