package com.ralbedor.guard.n1.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The notification channels pushes post to. */
object PushChannels {
    /** Creates the channels; creating an existing channel again changes nothing the user set. */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel("guard_push", "Avisos de Guardia", NotificationManager.IMPORTANCE_HIGH),
        )
        manager.createNotificationChannel(
            NotificationChannel("guard_messages_v2", "Mensajes", NotificationManager.IMPORTANCE_HIGH),
        )
    }
}
