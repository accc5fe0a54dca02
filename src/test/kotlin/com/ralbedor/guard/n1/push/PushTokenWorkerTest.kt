/*
 * Runs PushTokenWorker on a StubSession and checks that the server ends up with exactly one stored
 * token, tied to the signed-in guard.
 */
package com.ralbedor.guard.n1.push

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import com.ralbedor.guard.n1.threads.StubSession
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokenWorkerTest {
    private val s = StubSession(ApplicationProvider.getApplicationContext())

    @Before fun start() { s.start() }

    @After fun stop() = s.stop()

    /** The device's push token reaches the server for the signed-in guard. */
    @Test fun registersTheTokenForTheDevice() = runBlocking {
        // The token arrives as worker input under the key pushToken, and doWork is called directly
        // instead of through WorkManager.
        val result = PushTokenWorker(s.app, StubSession.params(workDataOf("pushToken" to "fcm-token-1"))).doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        val stored = s.server.state.pushTokens.values.single()
        // Compares the stored record's token and guardId fields.
        assertEquals(listOf("fcm-token-1", s.accountId), listOf("token", "guardId").map { stored.getValue(it).jsonPrimitive.content })
    }
}
