package com.ralbedor.guard.n1.location

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.sync.HeartbeatWorker
import java.util.concurrent.TimeUnit

/**
 * Checks that location sharing runs while on duty: restarts [DutyLocationService], or shows
 * [DutyGpsAlert] when it can't, and stands down once the duty is over.
 *
 * Every step is caught, separately: a notification that refuses to post must not stop the decision
 * or the rescheduling.
 */
internal object DutyGpsWatchdog {
    /** Unique name of the periodic watchdog work. */
    private const val UNIQUE = "scg-duty-gps-watchdog"

    /** Unique name of the one-off immediate check. */
    private const val UNIQUE_NOW = "scg-duty-gps-watchdog-now"

    fun cancel(context: Context) {
        try {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork(UNIQUE)
            // Both the periodic chain and any pending immediate check are cancelled, so neither
            // runs again until rescheduled.
            workManager.cancelUniqueWork(UNIQUE_NOW)
        } catch (e: Throwable) {
        }
    }

    /** Decides and acts, and returns what it did. */
    fun check(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ): DutyGpsAction {
        // The credential store is only read when a duty is saved, so without one signedIn stays
        // null.
        val duty = LocationDuty.saved(context)
        // The account the duty belongs to; a failed read counts as nobody.
        val signedIn =
            duty?.let {
                runCatching { GuardCredentialStore.get(context).dutyAccountId() }.getOrNull()
            }
        // Read once before deciding; it is read again before stopping because it may have changed
        // since.
        val running = DutyLocationService.runningNow
        // Without background location, a service started now only gets fixes while the app is in the foreground.
        val startable =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ActivityManager.RunningAppProcessInfo()
                    .also { ActivityManager.getMyMemoryState(it) }
                    .importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        // decide only sees this snapshot and does no I/O.
        val dead =
            DutyGpsRestart.decide(
                DutyGpsCheck(
                    duty = duty,
                    signedInAccountId = signedIn,
                    serviceRunning = running,
                    locationPermission = hasLocationPermission(context),
                    locationEnabled = isLocationEnabled(context),
                    nowEpochMs = now,
                    startGetsLocation = startable,
                    sessionExpired = sessionExpired(context),
                ),
            )

        // A restart is attempted here; only a refused start becomes a notification.
        val action =
            if (dead != DutyGpsAction.Restart.INSTANCE) {
                dead
            } else if (duty != null) {
                // restart only returns KeepRunning or Notify(StartRefused), never Restart.
                restart(context)
            } else {
                // A Restart with no saved duty has nothing to resume, so it is reported as a
                // refused start.
                DutyGpsAction.Notify(GpsStopReason.StartRefused)
            }
        when (action) {
            // Duty is over: forget it, hide the alert and stop the watchdog.
            DutyGpsAction.StandDown.INSTANCE -> {
                // The alert and the scheduled work are cleared even when no duty was saved.
                if (duty != null) LocationDuty.clear(context)
                DutyGpsAlert.shown = false
                try {
                    NotificationManagerCompat.from(context).cancel(DutyGpsAlert.NOTIF_ID)
                } catch (e: Throwable) {
                }
                cancel(context)
            }
            // Restart is resolved above and never arrives here.
            DutyGpsAction.KeepRunning.INSTANCE, DutyGpsAction.Restart.INSTANCE -> {
                // Tracking is fine: hide the alert.
                DutyGpsAlert.shown = false
                try {
                    NotificationManagerCompat.from(context).cancel(DutyGpsAlert.NOTIF_ID)
                } catch (e: Throwable) {
                }
            }
            is DutyGpsAction.Notify -> {
                DutyGpsAlert.show(context, action.reason)
                // runningNow is rechecked because the service may have stopped after the decision
                // was taken.
                if (action.reason.stopsGps && DutyLocationService.runningNow) {
                    // Stop a service that is still running but should not be.
                    runCatching {
                        context.startService(
                            Intent(context, DutyLocationService::class.java).setAction("com.ralbedor.guard.n1.duty.STOP"),
                        )
                    }
                }
                // Reasons that keep the watchdog let a later check cancel the alert once tracking
                // recovers.
                if (action.reason.endsWatchdog) cancel(context)
            }
        }
        // Runs after every outcome, stand-down included.
        HeartbeatWorker.sendIfChanged(context)
        return action
    }

    /**
     * Either fine or coarse location is enough.
     */
    fun hasLocationPermission(context: Context): Boolean =
        listOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { androidx.core.content.ContextCompat.checkSelfPermission(context, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }

    /** Whether location is switched on in the phone's settings; false if that can't be read. */
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        // An exception from the query counts as location off.
        return runCatching { LocationManagerCompat.isLocationEnabled(manager) }.getOrDefault(false)
    }

    /** Runs the check every 15 minutes. */
    fun schedule(context: Context) {
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val request =
            PeriodicWorkRequestBuilder<DutyGpsWatchdogWorker>(15, TimeUnit.MINUTES).build()
        // KEEP: an already scheduled watchdog chain is left as it is.
        try {
            // A failure to enqueue is ignored and leaves the watchdog unscheduled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, request)
        } catch (e: Throwable) {
        }
    }

    /** True when no profile is stored any more; false if that can't be read. */
    fun sessionExpired(context: Context): Boolean = runCatching { GuardCredentialStore.get(context).profile.value == null }.getOrDefault(false)

    /** Starts the service again when any location permission is granted. */
    private fun restart(context: Context): DutyGpsAction {
        val granted =
            listOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            val intent =
                Intent(context, DutyLocationService::class.java)
                    .setAction("com.ralbedor.guard.n1.duty.RESUME")
            try {
                // From Android 12 a start from the background throws
                // ForegroundServiceStartNotAllowedException, a RuntimeException caught below.
                context.startForegroundService(intent)
                return DutyGpsAction.KeepRunning.INSTANCE
            } catch (error: RuntimeException) {
                // Background start refused.
            }
        }
        // Reached both when no location permission is granted and when the start was refused.
        return DutyGpsAction.Notify(GpsStopReason.StartRefused)
    }
}
