package com.ralbedor.guard.n1.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.time.CapturedTime
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PendingClockOutStoreTest {
    private val dir = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "pending_clock_out")

    @Test
    fun parkedClockOutSurvivesANewStoreAndIsClearedPerAccount() {
        val out = PendingClockOut("acc-1", "site-1", "duty-1", CapturedTime(1_000L, 3, 500L))
        PendingClockOutStore(dir).save(out)
        PendingClockOutStore(dir).save(PendingClockOut("acc-2", "site-1", "duty-2", null))

        val store = PendingClockOutStore(dir)
        assertEquals(out, store.read("acc-1"))
        store.clear("acc-1")
        assertNull(store.read("acc-1"))
        assertEquals("duty-2", store.read("acc-2")?.serverSessionId)
    }

    @Test
    fun recordWithBlankIdIsNotWrittenAndAForeignFileIsNotTrusted() {
        val store = PendingClockOutStore(dir)
        store.save(PendingClockOut("acc-3", "site-1", " ", null))
        assertNull(store.read("acc-3"))

        store.save(PendingClockOut("acc-4", "site-1", "duty-4", null))
        store.fileFor("acc-4").copyTo(store.fileFor("acc-5"))
        assertNull(store.read("acc-5"))
    }
}
