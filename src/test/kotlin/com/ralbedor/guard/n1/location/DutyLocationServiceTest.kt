package com.ralbedor.guard.n1.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.outbox.GuardDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DutyLocationServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java)
        .addMigrations(*GuardDatabase.MIGRATIONS).allowMainThreadQueries().build()
    private val manager = app.getSystemService(LocationManager::class.java)

    @Before
    fun setUp() {
        GuardDatabase.instance = db
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() {
        DutyLocationService.stop(app)
        GuardDatabase.instance = null
        db.close()
    }

    /** Runs the service the way the system does on the start that [DutyLocationService.start] asked for. */
    private fun runStarted() =
        Robolectric.buildService(DutyLocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

    private fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = -70.65
        accuracy = 10f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun fixesOnDutyAreQueuedAsPositionsOfTheSession() {
        assertTrue(DutyLocationService.start(app, "ses-1", "http://127.0.0.1:9"))
        runStarted()
        assertTrue(DutyLocationService.runningNow)

        shadowOf(manager).simulateLocation(fix(-33.40))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        shadowOf(manager).simulateLocation(fix(-33.41))
        shadowOf(Looper.getMainLooper()).idle()

        val dao = db.positionOutboxDao()
        val queued = runBlocking {
            withTimeout(5_000) { while (dao.count() < 2) delay(10) }
            dao.oldestForSession("ses-1", 10)
        }
        assertEquals(listOf(-33.40, -33.41), queued.map { it.lat })
        // The feed publishes the newest fix after queueing it, on the service's own thread.
        runBlocking { withTimeout(5_000) { while (DutyLocationFeed.latest.value?.point?.latitude != -33.41) delay(10) } }
        assertEquals(-33.41, DutyLocationFeed.latest.value!!.point.latitude, 1e-9)
    }
}
