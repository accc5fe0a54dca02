/*
 * Keeps a running total of discarded GPS points in the view model state from a stream of
 * quarantine counts. It compares each count with the one before it, which is held in a shared
 * holder. Whenever the total changes, it restarts the notice job.
 */
package com.ralbedor.guard.n1.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class DutyCountCollector(
    private val baseline: Ref.ObjectRef<Int?>,
    private val uiModel: DutyViewModel,
    private val noticeJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val previous = baseline.element
        baseline.element = value
        val uiState = uiModel._state
        val currentDiscardedGpsPoints = uiState.value.gpsDiscarded
        var updatedDiscardedGpsPoints = currentDiscardedGpsPoints
        // The first emission only sets the baseline, and a falling count adds nothing. For
        // example, previous 3 and value 5 adds 2 to gpsDiscarded.
        if (previous != null && value > previous) {
            val discarded = value - previous
            updatedDiscardedGpsPoints = currentDiscardedGpsPoints + discarded
        }
        if (updatedDiscardedGpsPoints != uiState.value.gpsDiscarded) {
            // This compare-and-set retry loop re-reads the state on each attempt, so a concurrent
            // change to another field is not overwritten.
            while (true) {
                val oldState = uiState.value
                val newState = oldState.copy(
                    gpsDiscarded = updatedDiscardedGpsPoints
                )
                if (uiState.compareAndSet(oldState, newState)) {
                    break
                }
            }
            // Cancels the earlier notice so that only the latest notice job is kept.
            val job = noticeJob.element
            if (job != null) {
                job.cancel(null)
            }
            // Restart the notice for the newly discarded points
            noticeJob.element = scope.launch { uiModel.showGpsDiscardedNotice() }
        }
    }
}
