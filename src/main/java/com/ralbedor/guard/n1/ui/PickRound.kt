package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.PatrolRoute
import kotlinx.coroutines.flow.update

/** A round was picked → update the state, then start the patrol on that route. */
@kotlin.Suppress(names = ["RedundantSuspendModifier"])
internal suspend fun DutyViewModel.pickRound(siteId: String, route: PatrolRoute) {
    // The picker is closed before beginPatrol runs.
    _state.update { it.copy(roundPicker = null) }
    beginPatrol(siteId, route)
}
