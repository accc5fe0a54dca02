/*
 * Clears the outbox for this round and the current account, then calls sendQueued with true.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.PatrolSession

private class DutyViewModelRetryRoundClose(
    private val model: DutyViewModel,
    private val patrol: PatrolSession,
) {
    suspend fun run() {
        model.outbox.clear(patrol.id, model.accountId())
        model.sendQueued(true)
    }
}
