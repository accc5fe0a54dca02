/*
 * Calls model.loadAssignedRound each time the draft callout incident id changes or
 * RoundCloses.confirmed emits, starting only once both flows have produced a value.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.RoundCloses
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private class DutyViewModelStateCombiner(private val model: DutyViewModel) {
    suspend fun run() {
        combine(model._state.map { it.draftCalloutIncidentId }.distinctUntilChanged(), RoundCloses.confirmed) { calloutId, _ ->
            calloutId
        }.collect {
            model.loadAssignedRound()
        }
    }
}
