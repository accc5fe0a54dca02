/*
 * Drives CallSession against StubSession's stub server under Robolectric. The session() helper
 * builds a session from a GuardCallServer, WebRtcLinks, the calling coroutine scope and a no-op
 * lambda. One test has the stub ring the guard, brings the call in through reconcile, declines it
 * and checks the server ended it. The other holds the stub's lock so the start request cannot be
 * answered, hangs up meanwhile, and then checks that the call started once the lock is released is
 * ended.
 */
package com.ralbedor.guard.n1.calls

import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.threads.StubSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallSessionTest {
    /**
     * The stub session is built from the application context and is started and stopped around
     * each test.
     */
    private val s = StubSession(ApplicationProvider.getApplicationContext())

    @Before fun start() { s.start() }

    @After fun stop() = s.stop()

    /**
     * The scope is the test's runBlocking scope, so any coroutine the session launches in it is a
     * child that runBlocking waits for.
     */
    private fun CoroutineScope.session() = CallSession(GuardCallServer(s.app), WebRtcLinks(s.app), this) { Unit }

    /**
     * Returns null when the key is absent.
     */
    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content

    /** Central's ringing call is picked up from the server and, declined, ends there. */
    @Test fun declinedIncomingCallEndsTheServersLiveCall() = runBlocking {
        // The stub places a video call to the guard. The !! fails the test if the stub returns no
        // id.
        val callId = s.server.peerCall("video").text("id")!!
        val session = session()
        // A separate GuardCallServer reconciles the server's ringing call into the session, which
        // is how the session learns of it.
        GuardCallServer(s.app).reconcile(session)
        assertEquals(CallPhase.Ringing to callId, session.view.value.phase to session.view.value.callId)
        assertEquals(CallMode.Video, session.view.value.mode)

        session.hangup(CallEnd.Declined)
        // After the decline the guard has no live call on the server.
        assertNull((s.api().myCall() as ApiResult.Ok).value.call)
        // The server records a Declined hangup as state ended with endReason cancelled.
        assertEquals("ended" to "cancelled", s.server.state.calls.getValue(callId).let { it.text("state") to it.text("endReason") })
    }

    /** The guard hangs up before the server has answered the start; the call it then starts is ended there. */
    @Test fun hangupWhileTheStartIsOnItsWayEndsTheStartedCall() = runBlocking {
        val session = session()
        // While the stub's lock is held here, it can't answer the start.
        val placing = s.server.locked {
            // The call runs on Dispatchers.IO because this thread stays inside the lock and is
            // blocked by Thread.sleep and the inner runBlocking.
            launch(Dispatchers.IO) { session.call(CallMode.Voice) }.also {
                // Calling means the start request has gone out, but the held lock means it is
                // still unanswered.
                while (session.view.value.phase != CallPhase.Calling) Thread.sleep(10)
                // The hangup completes while the lock is still held, so it lands before the start
                // is answered.
                runBlocking { session.hangup(CallEnd.Me) }
            }
        }
        // Leaving locked releases the stub, which answers the start, and the join waits for call
        // to finish.
        placing.join()
        assertEquals(CallPhase.Ended, session.view.value.phase)
        assertNull((s.api().myCall() as ApiResult.Ok).value.call)
    }
}
