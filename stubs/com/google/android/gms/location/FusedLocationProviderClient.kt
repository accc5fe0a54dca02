// Stand-in for the fused location client (and its request and result types) of com.google.android.gms:play-services-location, which
// needs Google Play services on the device: the same calls, answered from the platform
// LocationManager (under Robolectric, fed through ShadowLocationManager). Only the members the app
// calls.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import android.os.CancellationSignal
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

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

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        // The fused client's default: no faster than the interval.
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(minUpdateIntervalMillis: Long) = apply { this.minUpdateIntervalMillis = minUpdateIntervalMillis }

        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}

class LocationResult internal constructor(val locations: List<Location>)

class LocationAvailability internal constructor(val isLocationAvailable: Boolean)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}

    open fun onLocationAvailability(availability: LocationAvailability) {}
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

    /**
     * Fixes for [callback] on [looper] as the provider reports them (high accuracy: GPS, else the
     * network provider), at the request's interval and no faster than its minimum; the provider
     * switching off or on is told as location availability. A callback already registered has its
     * request replaced. Throws SecurityException without the location permission.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val provider =
            if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        val platform =
            LocationRequestCompat.Builder(request.intervalMillis)
                .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
                .setQuality(
                    if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationRequestCompat.QUALITY_HIGH_ACCURACY
                    else LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY,
                )
                .build()
        val listener =
            object : LocationListenerCompat {
                override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))

                override fun onLocationChanged(locations: MutableList<Location>) = callback.onLocationResult(LocationResult(locations.toList()))

                override fun onProviderEnabled(provider: String) = callback.onLocationAvailability(LocationAvailability(true))

                override fun onProviderDisabled(provider: String) = callback.onLocationAvailability(LocationAvailability(false))
            }
        removeLocationUpdates(callback)
        LocationManagerCompat.requestLocationUpdates(manager, provider, platform, listener, looper)
        synchronized(listeners) { listeners[callback] = listener }
        return Tasks.forResult(null)
    }

    /** Stops the fixes of [callback]; nothing happens when it has none. */
    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        val listener = synchronized(listeners) { listeners.remove(callback) }
        if (listener != null) LocationManagerCompat.removeUpdates(manager, listener)
        return Tasks.forResult(null)
    }

    private companion object {
        /** As with the fused client, a callback is known to every client of the process. */
        val listeners = HashMap<LocationCallback, LocationListenerCompat>()
    }
}
