/*
 * Runs DutyGpsWatchdog.check as WorkManager work. If WorkManager asks to run it in the foreground,
 * the worker supplies a quiet ongoing notification on its own low-importance channel.
 */
package com.ralbedor.guard.n1.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import cl.safedipro.guardia.R

/**
 * Runs [DutyGpsWatchdog.check] from WorkManager.
 */
class DutyGpsWatchdogWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        DutyGpsWatchdog.check(applicationContext)
        // Success is returned whatever action check chose, so periodic runs keep going; the
        // watchdog stops itself by cancelling its unique work.
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Creating the channel on every call is harmless, because an existing channel keeps its
        // importance.
        applicationContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                "duty_gps_check",
                applicationContext.getString(R.string.gps_check_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val notification =
            NotificationCompat
                .Builder(applicationContext, "duty_gps_check")
                .setContentTitle(applicationContext.getString(R.string.gps_check_title))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .build()
        // Passes no foreground service type; the id 1003 keeps this notification apart from
        // DutyGpsAlert's 1002.
        return ForegroundInfo(
            NOTIF_ID,
            notification,
            0,
        )
    }

    private companion object {
        const val NOTIF_ID = 1003
    }
}
