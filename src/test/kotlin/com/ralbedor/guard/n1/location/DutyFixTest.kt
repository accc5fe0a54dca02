/*
 * Checks that DutyFixFilter.best picks the real fix over a mocked copy even when the mock claims
 * better accuracy.
 */
package com.ralbedor.guard.n1.location

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DutyFixTest {
    @Test
    fun aSharperMockedFixLosesToTheRealOne() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.4372
            longitude = -70.6506
            accuracy = 12f
            time = System.currentTimeMillis()
            // The fix is stamped with the current times so that it counts as fresh.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The copy constructor keeps position and times and changes only accuracy and the mock
        // flag.
        val mocked = Location(fix).apply { accuracy = 3f; isMock = true }
        // assertSame checks identity, so best must return the original fix object.
        assertSame(fix, DutyFixFilter.best(listOf(mocked, fix)) { it.toFixCandidate() })
    }
}
