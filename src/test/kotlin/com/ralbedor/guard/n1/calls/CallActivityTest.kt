package com.ralbedor.guard.n1.calls

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.threads.StubSession
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val s = StubSession(app)

    @Before fun start() { s.start() }

    @After fun stop() = s.stop()

    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** J47: the call screen opened to call Central places the call on the server with its offer; hanging up ends it. */
    @Test fun callScreenCallsCentralThroughTheServer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(CallActivity::class.java,
            CallActivity.intent(app, CallActivity.ACTION_CALL, null)).setup()
        val activity = controller.get()
        val offered = { s.server.state.callSignals.any { it["signal"]?.jsonPrimitive?.content == "offer" } }
        waitFor(offered)
        val call = s.server.state.calls.values.single()
        assertEquals(listOf("guard", "voice"), listOf("callerSide", "mode").map { call[it]?.jsonPrimitive?.content })
        assertTrue(offered())

        CallController.hangup(activity)
        waitFor { s.server.state.calls.values.single()["state"]?.jsonPrimitive?.content == "ended" }
        assertEquals("ended", s.server.state.calls.values.single()["state"]?.jsonPrimitive?.content)
        CallController.dismiss(activity)
        controller.destroy()
    }
}
