/*
 * Closes a patrol run: records the close in the outbox, puts the session in UI state with messages
 * and the close prompt cleared, then sends queued items.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.patrol.PatrolSession
import kotlinx.coroutines.flow.update

internal suspend fun completePatrolRun(model: DutyViewModel, session: PatrolSession) {
    val outbox = model.outbox
    val runId = session.id
    val serverRunId = session.serverRunId
    val accountId = model.accountId()
    val completedAt = session.completedAtEpochMs
    // Uses the current time when the session has no completion time.
    val closedAt = completedAt ?: System.currentTimeMillis()
    val pointsLeft = session.pointsLeftAtClose
    // For example, 2 points left flags the close as incomplete, while 0 does not.
    val incomplete = pointsLeft > 0
    outbox.enqueueClose(runId, serverRunId, accountId, closedAt, incomplete)
    model._state.update {
        it.copy(
            statusMessage = null,
            errorMessage = null,
            patrol = session,
            closeWithPointsLeft = null,
        )
    }
    model.sendQueued(true)
}
