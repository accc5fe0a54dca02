/*
 * Reads the account's saved round, drops it when its duty session or site differ, and pairs a kept
 * round with a route built from stored site rounds.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession

internal class DutyViewModelResumeRoundLoad(
    private val model: DutyViewModel,
    private val dutySessionId: String,
    private val siteId: String,
    private val account: String,
) {
    suspend fun run(): Pair<PatrolSession?, PatrolRoute?> {
        // A failed read counts the same as no saved round.
        val saved = runCatching { model.patrolStore.read(account) }.getOrNull()
        if (saved == null) return (null to null)
        // A saved round from another duty session or site is stale: drop it.
        if (saved.dutySessionId != dutySessionId || saved.siteId != siteId) {
            model.forgetRound(account)
            return (null to null)
        }
        // Route read failures pass null to savedRoundRoute.
        val siteRounds = runCatching { model.routeStore.read(account) }.getOrNull()
        return (saved to SosStep.savedRoundRoute(saved, siteRounds))
    }
}
