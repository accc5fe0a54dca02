/*
 * Maps each collected push event to a view-model action.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.push.PushEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun DutyViewModel.collectPushEvents(scope: CoroutineScope) = PushEvents.events.collect {
    when (it) {
        PushEvents.AccessChanged -> scope.launch { refreshPorteriaGate() }
        // Suspends the collector until the decision is read, unlike the launched gate refresh
        // above.
        PushEvents.RosterAssigned -> awaitOverrideDecision()
        PushEvents.EventToConfirm -> awaitOverrideDecision()
    }
}
