package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession
import kotlin.Pair

/**
 * Take the held patrol session of [shiftId] together with its route: from the stored
 * route first, else from the site's saved rounds.
 */
internal suspend fun DutyViewModel.restoreHeldSession(
    account: String,
    shiftId: String,
): Pair<PatrolSession?, PatrolRoute?> {
    // A failed read is treated like no held session.
    val held = runCatching { patrolStore.takeHeld(account, shiftId) }.getOrNull()
        ?: return null to null
    val assigned = runCatching { routeStore.read(account, held.siteId) }.getOrNull()
    // A failed route read passes null here. With no route, the site's saved rounds are matched
    // instead.
    val route = SosStep.savedRoundRoute(held, assigned)
        ?: runCatching { siteRounds.read(account, held.siteId) }.getOrNull()
            ?.let { SosStep.routeMatching(held, it.routes) }
    return held to route
}
