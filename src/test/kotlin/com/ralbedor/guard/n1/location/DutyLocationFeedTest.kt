/*
 * Tests DutyLocationFeed, a global object fed fixes by accept. While LocationDuty.running is set,
 * accept queues each fix through the given store callback and publishes the latest point and a
 * precision status. Off duty it takes nothing. Here the callback writes to a Room database in
 * memory, giving each fix the session's next sequence number as the service does. judge updates
 * the shown status only once a new precision state has lasted. The feed is cleared after each test
 * because its state outlives the test instance.
 */
package com.ralbedor.guard.n1.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.PositionOutboxDao
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DutyLocationFeedTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The database lives in memory and allows main-thread queries, because the tests call the DAO
     * on the runBlocking thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java).allowMainThreadQueries().build()

    @After fun stop() {
        // Clears the global feed so that latest and status do not leak into the next test.
        DutyLocationFeed.clear()
        db.close()
    }

    private fun fix(accuracy: Float, mock: Boolean = false) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -33.4372
        longitude = -70.6506
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        isMock = mock
    }

    /** Queues as the service does: the session's next seq. */
    private suspend fun deliver(fixes: List<Location>): Int {
        val dao = db.positionOutboxDao()
        // accept returns how many fixes were queued, and each store call takes the next seq for
        // sess-1.
        return DutyLocationFeed.accept(fixes) { p ->
            dao.store("sess-1", dao.nextSeq("sess-1", 0L), PositionOutboxDao.GeoPointLike(p.latitude, p.longitude, p.accuracyM, p.speedMps, p.provider, p.recordedAtEpochMs, p.mocked))
        }
    }

    @Test fun fixesOnDutyBecomeQueuedPositionsAndTheBestRealOneIsNewest() = runBlocking {
        LocationDuty.running.set(true)
        val real = fix(40f)
        // The mocked fix is queued too, so both fixes count.
        assertEquals(2, deliver(listOf(fix(5f, mock = true), real)))
        val queued = db.positionOutboxDao().oldestForSession("sess-1", 10)
        // Oldest first, so the queue order follows the delivery order.
        assertEquals(listOf(true, false), queued.map { it.mocked })
        // The latest point is the real 40 m fix, not the sharper mocked 5 m one.
        assertEquals(40.0, DutyLocationFeed.latest.value!!.point.accuracyM!!, 1e-6)
        // 40 m accuracy is reported as Weak.
        assertEquals(GpsFixStatus.State.Weak, DutyLocationFeed.status.value!!.state)
        // 120_000_000_000 ns is a 120 s window, within which the fix just delivered counts as
        // recent.
        assertTrue(DutyLocationFeed.recent(SystemClock.elapsedRealtimeNanos(), 120_000_000_000L) != null)
    }

    @Test fun nothingIsTakenOffDuty() = runBlocking {
        LocationDuty.running.set(false)
        // Off duty nothing is queued and no latest point is published.
        assertEquals(0, deliver(listOf(fix(5f))))
        assertTrue(db.positionOutboxDao().oldestForSession("sess-1", 10).isEmpty())
        assertNull(DutyLocationFeed.latest.value)
    }

    @Test fun aPrecisionChangeShowsOnlyOnceItLasts() {
        LocationDuty.running.set(true)
        DutyLocationFeed.judge(GpsFixStatus(5.0, GpsFixStatus.State.Good, 1_000_000_000L))
        // Coarse arrives 5 s after Good and is not shown yet.
        DutyLocationFeed.judge(GpsFixStatus(200.0, GpsFixStatus.State.Coarse, 6_000_000_000L))
        assertEquals(GpsFixStatus.State.Good, DutyLocationFeed.status.value!!.state)
        // Twenty seconds after Coarse first arrived, the status shows Coarse.
        DutyLocationFeed.judge(GpsFixStatus(200.0, GpsFixStatus.State.Coarse, 26_000_000_000L))
        assertEquals(GpsFixStatus.State.Coarse, DutyLocationFeed.status.value!!.state)
    }
}
