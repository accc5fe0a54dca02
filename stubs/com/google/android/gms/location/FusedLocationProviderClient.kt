// Stand-in for the fused location client of com.google.android.gms:play-services-location, which
// needs Google Play services on the device: the same calls, answered from the platform
// LocationManager (under Robolectric, fed through ShadowLocationManager). Only the members the app
// calls.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.location.LocationManagerCompat
import android.os.CancellationSignal
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class CurrentLocationRequest private constructor(
    val priority: Int,
    val durationMillis: Long,
    val maxUpdateAgeMillis: Long,
) {
    class Builder {
        // The fused client's defaults.
        private var priority = 102
        private var durationMillis = Long.MAX_VALUE
        private var maxUpdateAgeMillis = 60_000L

        fun setPriority(priority: Int) = apply { this.priority = priority }

        fun setDurationMillis(durationMillis: Long) = apply { this.durationMillis = durationMillis }

        fun setMaxUpdateAgeMillis(maxUpdateAgeMillis: Long) = apply { this.maxUpdateAgeMillis = maxUpdateAgeMillis }

        fun build() = CurrentLocationRequest(priority, durationMillis, maxUpdateAgeMillis)
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val main = Handler(Looper.getMainLooper())

    /**
     * One fix: the last known one when it is at most maxUpdateAgeMillis old, else the next one the
     * provider reports; null when none comes within durationMillis. High accuracy asks the GPS
     * provider, any other priority the network provider. Fails with SecurityException without the
     * location permission.
     */
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location> {
        val result = TaskCompletionSource<Location>()
        val provider =
            if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        try {
            val last = manager.getLastKnownLocation(provider)
            val ageMs = last?.let { (android.os.SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000 }
            if (last != null && ageMs != null && ageMs <= request.maxUpdateAgeMillis) {
                result.setResult(last)
                return result.task
            }
            val cancel = CancellationSignal()
            token?.onCanceledRequested { cancel.cancel() }
            val timeout = Runnable {
                cancel.cancel()
                result.trySetResult(null)
            }
            if (request.durationMillis != Long.MAX_VALUE) main.postDelayed(timeout, request.durationMillis)
            LocationManagerCompat.getCurrentLocation(manager, provider, cancel, { main.post(it) }) { location ->
                main.removeCallbacks(timeout)
                result.trySetResult(location)
            }
        } catch (e: SecurityException) {
            result.trySetException(e)
        } catch (e: IllegalArgumentException) {
            // an unknown provider: no fix to be had
            result.trySetResult(null)
        }
        return result.task
    }
}
