/*
 * Checks the patrol rules without Android: matching scanned payloads to a route's checkpoints,
 * completing points through CheckpointCompletion, and the file stores that keep rounds per site
 * and sessions per account. cp(n) builds a checkpoint whose id, payload and order all derive from
 * n. session() builds a session whose state, held shift and id can be varied. The stores live in
 * fresh temporary directories, so every test starts empty.
 */
package com.ralbedor.guard.n1.patrol

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PatrolRulesTest {
    private fun cp(n: Int, mode: ConfirmMode = ConfirmMode.QrNfc) =
        Checkpoint("cp-$n", "Punto $n", n, "scg-cp:v1:route-1:cp-$n", null, -33.4, -70.6, emptyList(), mode, 40.0)

    /**
     * cp-2 is listed ahead of cp-1, yet after cp-1 is completed the next point is cp-2.
     */
    private val route = PatrolRoute("route-1", "site-1", "Ronda", listOf(cp(2), cp(1)))

    private fun session(state: PatrolSessionState = PatrolSessionState.InProgress, held: String? = null, id: String = "p1") =
        PatrolSession(id, "route-1", "site-1", "duty-1", null, state, emptySet(), emptySet(), 1L, null, held, 0)

    @Test
    fun scannedQrOrIdResolvesToTheCheckpointOfTheRoute() {
        // Matching ignores case and accepts either the full payload or the bare checkpoint id.
        assertEquals("cp-2", route.findByPayload("SCG-CP:V1:ROUTE-1:CP-2")?.id)
        assertEquals("cp-1", route.findByPayload("CP-1")?.id)
        assertNull(route.findByPayload("scg-cp:v1:route-1:cp-9"))
    }

    @Test
    fun completingPointsAdvancesTheRoundAndTheLastOneClosesIt() {
        val first = CheckpointCompletion.completeCheckpoint(session(), route, "cp-1", 10L) as CheckpointCompleteResult.Ok
        assertEquals(PatrolSessionState.InProgress, first.session.state)
        assertEquals("cp-2", first.session.nextCheckpoint(route)?.id)
        assertEquals(1, first.session.pointsLeft(route))

        // Completing cp-1 a second time is an error, not a silent no-op.
        val again = CheckpointCompletion.completeCheckpoint(first.session, route, "cp-1", 20L)
        assertTrue(again is CheckpointCompleteResult.Err)

        // The last point may be confirmed by its full payload; completing it moves the round to
        // Closing and records the call's timestamp, 30, as completedAtEpochMs.
        val last = CheckpointCompletion.completeCheckpoint(first.session, route, "scg-cp:v1:route-1:cp-2", 30L) as CheckpointCompleteResult.Ok
        assertEquals(PatrolSessionState.Closing, last.session.state)
        assertEquals(30L, last.session.completedAtEpochMs)
        assertNull(last.session.nextCheckpoint(route))
    }

    @Test
    fun pointsAreRefusedOutsideARoundInProgressOrOffTheRoute() {
        assertTrue(CheckpointCompletion.completeCheckpoint(session(PatrolSessionState.Closing), route, "cp-1", 1L) is CheckpointCompleteResult.Err)
        assertTrue(CheckpointCompletion.completeCheckpoint(session(), route, "cp-9", 1L) is CheckpointCompleteResult.Err)
    }

    @Test
    fun savedRoundsKeepTheConfirmModeAndAnUnknownModeReadsAsQrNfc() {
        val store = SiteRoundsStore(Files.createTempDirectory("rounds").toFile())
        val gpsRoute = PatrolRoute("route-2", "site-1", "GPS", listOf(cp(1, ConfirmMode.Gps)))
        // Only the route whose site is site-1 is kept. The site-2 route passed in the same list is
        // dropped, so nothing can be read back for site-2.
        store.save("acc", "site-1", listOf(gpsRoute, PatrolRoute("r-x", "site-2", "Otra", listOf(cp(3)))), 5L)

        val saved = store.read("acc", "site-1")!!
        assertEquals(listOf(gpsRoute), saved.routes)
        assertTrue(saved.routes.single().checkpoints.single().isGps)
        assertNull(store.read("acc", "site-2"))
        assertEquals(ConfirmMode.QrNfc, ConfirmMode.fromWire("bogus"))
    }

    @Test
    fun aHeldRoundIsSetAsideByANewOneAndReleasedToItsSession() {
        val store = PatrolSessionStore(Files.createTempDirectory("patrol").toFile())
        // Saving a new live session while one is held for shift-1 sets the held one aside instead
        // of overwriting it.
        store.save("acc", session(held = "shift-1", id = "held"))
        store.save("acc", session(id = "live"))
        assertEquals("live", store.read("acc")?.id)
        assertEquals(listOf("shift-1"), store.heldShifts("acc"))

        store.clear("acc")
        // Release makes the held round current again, clears its shift and ties it to the new duty
        // session.
        store.release("acc", "shift-1", "duty-9")
        val released = store.read("acc")!!
        assertEquals("held", released.id)
        assertNull(released.heldForShiftId)
        assertEquals("duty-9", released.dutySessionId)
        // Only a round in progress or closing is kept.
        store.save("acc", session(PatrolSessionState.Completed, id = "done"))
        assertEquals("held", store.read("acc")?.id)
    }
}
