/*
 * Posts a single high-priority notification that tells the guard why location sharing stopped and
 * what to do about it, with wording chosen per GpsStopReason. show checks notification permission,
 * makes sure the channel exists, builds the notification with the text from text() and sets shown
 * only once posting succeeds. Every post uses the same NOTIF_ID, so a later reason replaces the
 * earlier notification instead of stacking, and setOnlyAlertOnce keeps those replacements silent.
 * DutyGpsWatchdog clears shown and cancels NOTIF_ID when tracking is fine or the duty is over.
 */
package com.ralbedor.guard.n1.location

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.MainActivity

/**
 * One persistent notification that location sharing stopped; [DutyGpsWatchdog] cancels it when
 * tracking recovers. It alerts only once and stays ongoing unless the shift was closed.
 */
internal object DutyGpsAlert {
    private const val CHANNEL = "duty_gps_stopped"
    /**
     * DutyGpsWatchdog cancels the alert by this id; it differs from the worker's 1003, so the two
     * notifications never replace each other.
     */
    const val NOTIF_ID = 1002

    /** Whether the alert has been posted since it was last cleared. */
    @Volatile
    var shown = false

    fun show(
        context: Context,
        reason: GpsStopReason,
    ) {
        // Don't post without notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Returns without posting, so shown keeps its previous value.
            return
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Ubicación detenida en servicio", NotificationManager.IMPORTANCE_HIGH),
        )
        // Tapping opens MainActivity; the fixed request code with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across repeated posts.
        val open =
            PendingIntent.getActivity(
                context,
                1,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val body = text(reason)
        // For ShiftClosed the title reads Turno cerrado, and the notification can be swiped away
        // and disappears when tapped; every other reason keeps it ongoing until the watchdog
        // cancels it.
        val notification =
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(if (reason == GpsStopReason.ShiftClosed) "Turno cerrado" else "Ubicación detenida")
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setContentIntent(open)
                .setOngoing(reason != GpsStopReason.ShiftClosed)
                .setAutoCancel(reason == GpsStopReason.ShiftClosed)
                .setOnlyAlertOnce(true)
                .build()
        try {
            NotificationManagerCompat.from(context).notify(NOTIF_ID, notification)
            // Set only after notify returns; a thrown failure is swallowed and leaves shown
            // unchanged.
            shown = true
        } catch (e: Throwable) {
        }
    }

    /** Plain language, actionable: say what happened AND what to do. */
    fun text(reason: GpsStopReason): String =
        when (reason) {
            // The when is an expression and must be exhaustive, so each new GpsStopReason needs
            // its own message here.
            GpsStopReason.LocationPermission -> "Abre Guardia y permite la ubicación para volver a compartirla."
            GpsStopReason.LocationOff -> "Activa la ubicación del teléfono y abre Guardia para volver a compartirla."
            GpsStopReason.StartRefused -> "Abre Guardia para volver a compartir tu ubicación."
            GpsStopReason.SignedOut -> "Abre Guardia e inicia sesión para volver a compartir tu ubicación."
            GpsStopReason.ShiftEnded -> "Tu turno ya terminó: abre Guardia para volver a compartir tu ubicación o marca tu salida."
            GpsStopReason.ShiftClosed -> "Se cerró este turno y ya no compartes tu ubicación. Si sigues trabajando, abre Guardia y entra de servicio."
        }
}
