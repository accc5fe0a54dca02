package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession
import com.ralbedor.guard.n1.patrol.SavedRounds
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
    val route = held.savedRoundRoute(assigned)
        ?: runCatching { siteRounds.read(account, held.siteId) }.getOrNull()
            ?.let { held.routeMatching(it.routes) }
    return held to route
}

/** The route of this round among the site rounds saved on the phone, if they are of its site. */
internal fun PatrolSession.savedRoundRoute(saved: SavedRounds?): PatrolRoute? =
    saved?.takeIf { it.siteId == siteId }?.routes?.let { routeMatching(it) }

/** The route of this round in [routes]: same route id and site. */
internal fun PatrolSession.routeMatching(routes: List<PatrolRoute>): PatrolRoute? =
    routes.firstOrNull { it.id == routeId && it.siteId == siteId }
