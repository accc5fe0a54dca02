/*
 * Loads the saved round and route on the IO dispatcher, then publishes and follows it back on the
 * caller's context.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class DutyViewModelResumeRound(
    private val model: DutyViewModel,
    private val dutySessionId: String,
    private val siteId: String,
    private val account: String,
) {
    suspend fun run() {
        val (saved, route) =
            withContext(Dispatchers.IO) {
                DutyViewModelResumeRoundLoad(model, dutySessionId, siteId, account).run()
            }
        // Null means no readable saved round, or a stale one the loader dropped.
        if (saved == null) return
        model.publishResumedRound(saved, route)
        model.followResumedRound(saved, dutySessionId, siteId)
    }
}
