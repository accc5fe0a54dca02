package com.ralbedor.guard.n1.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class UiStateRulesTest {

    @Test
    fun queueCountsFoldChanges() {
        // Not yet read counts as zero; an observed count is stored, a negative one as zero.
        val read = QueueCounts.Unread
            .reduce(QueueChange.Observed(QueueKind.Visits, 3))
            .reduce(QueueChange.Observed(QueueKind.Patrol, 2))
            .reduce(QueueChange.Observed(QueueKind.Gps, -4))
        assertEquals(0, QueueCounts.Unread[QueueKind.Logbook])
        assertEquals(3, read[QueueKind.Visits])
        assertEquals(0, read[QueueKind.Gps])
        // A patrol reset empties only the patrol's queue; signing out empties all.
        val reset = read.reduce(QueueChange.PatrolReset)
        assertEquals(0, reset[QueueKind.Patrol])
        assertEquals(3, reset[QueueKind.Visits])
        assertEquals(QueueCounts.Empty, reset.reduce(QueueChange.SignedOut))
    }

    @Test
    fun serverLinkReportsRestoreOnlyAfterAMinuteDown() {
        val down = ServerLinkRules.afterRead(ServerLink.Reachable, reachable = false, nowMs = 10_000)
        // Further failures keep the outage's first moment.
        assertEquals(down, ServerLinkRules.afterRead(down, reachable = false, nowMs = 50_000))
        assertEquals(ServerLink.Reachable, ServerLinkRules.afterRead(down, reachable = true, nowMs = 69_999))
        assertEquals(ServerLink.Restored(70_000), ServerLinkRules.afterRead(down, reachable = true, nowMs = 70_000))
    }
}
