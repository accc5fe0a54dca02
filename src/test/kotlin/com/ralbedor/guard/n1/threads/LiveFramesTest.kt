/*
 * Feeds a raw event stream through LiveFrames.read and LiveFrames.signal and checks which
 * ThreadSignal each frame becomes. The signals helper collects one signal for each frame that read
 * delivers. It skips frames that have no event name and frames that signal maps to null. The first
 * test covers comments, every handled event kind and a data field split over two lines. The second
 * test covers the call frames that get dropped.
 */
package com.ralbedor.guard.n1.threads

import com.ralbedor.guard.n1.calls.CallFrame
import com.ralbedor.guard.n1.calls.CallMode
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LiveFramesTest {

    private fun signals(stream: String): List<ThreadSignal> {
        val out = mutableListOf<ThreadSignal>()
        LiveFrames.read(Buffer().writeUtf8(stream)) { event, data ->
            event?.let { LiveFrames.signal(it, data) }?.let(out::add)
        }
        return out
    }

    @Test
    fun streamFramesBecomeTheSignalsTheirListenersWaitFor() {
        // trimMargin strips everything up to each leading pipe and keeps the blank lines that end
        // each frame; the final frame has no blank line after it.
        val stream = """
            |: ping
            |
            |event: thread.message
            |data: {"kind":"unit","subject":"u-101","seq":4}
            |
            |event: thread.typing
            |data: {"kind":"guard","subject":"me","seq":null}
            |
            |event: thread.read
            |
            |event: dispatch.changed
            |data: {"dispatchId":"d1"}
            |
            |event: household.changed
            |data: {}
            |
            |event: post_order.published
            |data: {}
            |
            |event: call.state
            |data: {"callId":"c1","fromGuard":false,"mode":"video","state":"ringing","fromName":"Central","endReason":null}
            |
            |event: call.signal
            |data: {"callId":"c1","fromGuard":false,"signal":"ice",
            |data: "data":{"candidate":"x"}}
            |
            |event: something.else
            |data: {}
            |
            |event: thread.changed
            |data: {"kind":"unit","subject":"u-9"}
            """.trimMargin()
        assertEquals(
            listOf(
                ThreadSignal.Moved(ThreadRef.Unit("u-101")),
                ThreadSignal.Typing(ThreadRef.Central),
                ThreadSignal.Changed,
                ThreadSignal.Dispatch,
                ThreadSignal.Household,
                ThreadSignal.PostOrder,
                ThreadSignal.Call(CallFrame.State("c1", false, CallMode.Video, "ringing", "Central", null)),
                ThreadSignal.Call(CallFrame.Signal("c1", false, "ice", JsonObject(mapOf("candidate" to JsonPrimitive("x"))))),
                // The last frame has no closing blank line, so it never arrives.
            ),
            signals(stream),
        )
    }

    @Test
    fun callFramesWithoutACallIdAKnownStateOrTheirDataAreDropped() {
        // A capitalised Ringing is not accepted as a state, the second frame lacks a callId, the
        // third lacks its data object, and text that is not JSON is dropped.
        assertNull(LiveFrames.signal("call.state", """{"callId":"c1","state":"Ringing"}"""))
        assertNull(LiveFrames.signal("call.state", """{"state":"ended"}"""))
        assertNull(LiveFrames.signal("call.signal", """{"callId":"c1","signal":"offer"}"""))
        assertNull(LiveFrames.signal("call.signal", "not json"))
        // An unknown thread kind still says something changed.
        assertEquals(ThreadSignal.Changed, LiveFrames.signal("thread.message", """{"kind":"x","subject":"y"}"""))
    }
}
