/*
 * Builds the constraint controllers for a set of trackers and hands them out as an already
 * finished task result. The secondary constructor creates the controllers from the trackers, and
 * the primary one stores the list. then() copies it into a new mutable list on each call, so
 * callers can change their copy without touching the stored list.
 */
package com.google.android.gms.tasks

import android.net.ConnectivityManager
import android.os.Build
import androidx.work.impl.constraints.NetworkRequestConstraintController
import androidx.work.impl.constraints.controllers.BatteryNotLowController
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.constraints.controllers.NetworkMeteredController
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController
import androidx.work.impl.constraints.trackers.Trackers

class zzab(@JvmField val zza: List<ConstraintController<*>>) : Continuation {

    override fun then(task: zzw): Any? {
        val list = zza.toMutableList()
        return Tasks.forResult(list)
    }

    constructor(trackers: Trackers) : this(buildControllers(trackers))
}

/**
 * List order is fixed as below; the connected, unmetered, not-roaming and metered controllers all
 * read the same network state tracker.
 */
private fun buildControllers(trackers: Trackers): List<ConstraintController<*>> {
    // The second argument selects which constraint this controller checks
    val batteryCharging = BatteryNotLowController(trackers.batteryChargingTracker, 1)
    val batteryNotLow = BatteryNotLowController(trackers.batteryNotLowTracker)
    val storageNotLow = BatteryNotLowController(trackers.storageNotLowTracker, 4)
    val network = trackers.networkStateTracker
    val networkConnected = BatteryNotLowController(network, 2)
    val networkUnmetered = BatteryNotLowController(network, 3)
    val networkNotRoaming = NetworkNotRoamingController(network)
    val networkMetered = NetworkMeteredController(network)
    // Below API 28 this slot is null and filterNotNull drops it, so the list holds seven
    // controllers instead of eight.
    val networkRequestController = if (Build.VERSION.SDK_INT >= 28) {
        val connectivityManager = trackers.context.getSystemService("connectivity") as ConnectivityManager
        NetworkRequestConstraintController(connectivityManager)
    } else {
        null
    }
    return listOf<ConstraintController<*>?>(
        batteryCharging,
        batteryNotLow,
        storageNotLow,
        networkConnected,
        networkUnmetered,
        networkNotRoaming,
        networkMetered,
        networkRequestController
    ).filterNotNull()
}
