package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.PatrolRoute
import kotlinx.coroutines.flow.update

/** A round was picked → update the state, then start the patrol on that route. */
@kotlin.Suppress(names = ["RedundantSuspendModifier"])
internal suspend fun DutyViewModel.pickRound(siteId: String, route: PatrolRoute) {
    // The site id is cleared and loading is set before beginPatrol runs.
    _state.update { it.copy(patrolSiteId = null, patrolLoading = true) }
    beginPatrol(siteId, route)
}
