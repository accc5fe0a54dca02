/*
 * Checks under Robolectric that the app installs a crash counter as the default uncaught exception
 * handler, and that a counter passes each crash to the handler it wraps while adding one per crash
 * to a stored count.
 */
package com.ralbedor.guard.n1

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.sync.PhoneCounters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuardAppTest {
    @Test
    fun startInstallsCrashCounterThatCountsAndDelegates() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(app is GuardApp)
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is PhoneCounters.CrashCounter)

        val boom = IllegalStateException("boom")
        var delegated: Throwable? = null
        // Built on the installed counter's app but wrapping a recording lambda, so the delegated
        // throwable can be checked.
        val counter = PhoneCounters.CrashCounter(
            (handler as PhoneCounters.CrashCounter).app,
        ) { _, error -> delegated = error }
        counter.uncaughtException(Thread.currentThread(), boom)
        counter.uncaughtException(Thread.currentThread(), boom)

        assertSame(boom, delegated)
        val prefs = app.getSharedPreferences("phone_counters", Context.MODE_PRIVATE)
        // Two crashes give 2, counting from an empty store in the test app.
        assertEquals(2L, prefs.getLong("app_crashes", 0L))
    }
}
