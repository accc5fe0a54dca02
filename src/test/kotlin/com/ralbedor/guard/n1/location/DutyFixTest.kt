package com.ralbedor.guard.n1.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DutyFixTest {
    @Test
    fun dutyTakesTheRealFixTheDeviceReports() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The request the duty screen makes (ui/LocateOnDuty).
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(30_000L)
            .setMaxUpdateAgeMillis(30_000L)
            .build()
        val task = LocationServices.getFusedLocationProviderClient(app).getCurrentLocation(request, null)

        val reported = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.4372
            longitude = -70.6506
            accuracy = 12f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(manager).simulateLocation(reported)
        shadowOf(Looper.getMainLooper()).idle()
        val fix = task.result
        assertEquals(-33.4372, fix.latitude, 1e-9)
        assertEquals(-70.6506, fix.longitude, 1e-9)

        // A sharper but mocked fix arriving with it loses to the real one.
        val mocked = Location(fix).apply { accuracy = 3f; isMock = true }
        assertSame(fix, DutyFixFilter.best(listOf(mocked, fix)) { it.toFixCandidate() })
    }
}
