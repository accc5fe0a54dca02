/*
 * Runs HeartbeatWorker.doWork directly with parameters from StubSession.params, outside any
 * scheduling, against a session signed in as the seed guard. It checks both the device record the
 * server stored and the state the worker remembers as sent.
 */
package com.ralbedor.guard.n1.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import com.ralbedor.guard.n1.startWorkManager
import com.ralbedor.guard.n1.threads.StubSession
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class HeartbeatWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val s = StubSession(app)

    @Before fun start() {
        startWorkManager()
        s.start()
    }

    @After fun stop() = s.stop()

    /** S: the device's heartbeat reaches the server, and the state it carried is remembered as sent. */
    @Test fun heartbeatReachesTheServer() = runBlocking {
        assertEquals(ListenableWorker.Result.success(), HeartbeatWorker(app, StubSession.params(Data.EMPTY)).doWork())
        // single requires exactly one device record after one heartbeat; its siteId and guardId
        // are read from the JSON the server kept.
        val beat = s.server.state.devices.values.single()
        assertEquals(StubServer.SEED_SITE_ID, beat["siteId"]!!.jsonPrimitive.content)
        assertEquals(s.accountId, beat["guardId"]!!.jsonPrimitive.content)
        // lastSent reads back the saved state; nothing in this test clocks in, so onDuty is false.
        assertEquals(false, HeartbeatWorker.lastSent(app)!!.onDuty)
    }
}
