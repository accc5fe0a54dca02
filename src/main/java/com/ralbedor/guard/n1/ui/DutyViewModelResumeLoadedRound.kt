/*
 * Passes an already loaded round with its duty session and site ids to followResumedRound,
 * skipping any reload.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.PatrolSession

private class DutyViewModelResumeLoadedRound(
    private val model: DutyViewModel,
    private val saved: PatrolSession,
    private val dutySessionId: String,
    private val siteId: String,
) {
    suspend fun run() {
        model.followResumedRound(saved, dutySessionId, siteId)
    }
}
