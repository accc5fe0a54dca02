/*
 * Decides without network whether the guard is on duty at a site, posts a resident SOS alarm in
 * the tray, and draws the full-screen alarm UI. ring creates a high-importance alarm channel, then
 * posts an ongoing, insistent notification. Tapping it opens MainActivity toward the dispatch
 * inbox, and its full-screen intent opens ResidentSosAlarmActivity. The notification id and both
 * PendingIntent request codes come from one hash of the dispatch id, so ringing again for the same
 * dispatch replaces its tray entry. The alarm screen shows the «Voy en camino» button while the
 * alert is Ringing or absent, and otherwise shows the ack status that status maps from the alert's
 * ack state.
 */
package com.ralbedor.guard.n1.residentsos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.ui.EnterDutyClientEventStore
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.MainActivity
import com.ralbedor.guard.n1.ui.tickNow
import com.ralbedor.guard.n1.ui.SyncStage
import com.ralbedor.guard.n1.ui.simple.mark
import java.io.File

/**
 * The resident SOS duty of this phone: whether the guard is on duty at a site, the alarm in the
 * tray, and the alarm UI.
 */
object ResidentSosDuty {
    /** Notification id derived from the dispatch id. */
    internal fun notificationId(dispatchId: String): Int = ("resident-sos:$dispatchId").hashCode()

    // ── Acknowledgment control ───────────────────────────────────────────────

    /**
     * Is this guard on duty for [siteId] right now? Checked without network:
     *
     *  - **Live service** — the location service is running.
     *  - **Persisted presence** — [EnterDutyClientEventStore] holds a record for
     *    [accountId] at this site with no override reason. A failed read counts as
     *    not on duty.
     */
    internal fun onDutyAt(
        context: Context,
        accountId: String,
        siteId: String,
    ): Boolean {
        // A running location service is enough on its own, so the persisted record is read only
        // when the service is not running.
        if (LocationDuty.running.get()) return true
        // runCatching turns any exception from opening or reading the store into null. Null,
        // whether from no record or a failed read, returns false.
        val record =
            runCatching {
                // The store file is filesDir/enter-duty-client-event, and it is read per account
                // id.
                EnterDutyClientEventStore(File(context.filesDir, "enter-duty-client-event"))
                    .read(accountId)
            }.getOrNull()
                ?: return false
        // Both conditions must hold. A record for another site, or one that carries any override
        // reason, means not on duty here.
        return record.siteId == siteId && record.overrideReason == null
    }

    // ── Tray alarm ───────────────────────────────────────────────────────────

    private val VIBRATION = longArrayOf(0, 900, 400, 900, 400, 900)

    /**
     * Posts or re-posts the alarm for one dispatch. Does nothing if the NotificationManager
     * service is unavailable.
     */
    internal fun ring(
        context: Context,
        alert: ResidentSosAlert,
    ) {
        // Returns before both channel creation and posting, so a missing manager leaves no channel
        // behind.
        val notificationManager =
            context.getSystemService(NotificationManager::class.java) ?: return

        // Create the alarm channel (alarm sound, falling back to the notification
        // sound) before every post.
        context.getSystemService(NotificationManager::class.java)?.let { nm ->
            val alarmSound: Uri? =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Android keeps a channel's sound, vibration and importance once the channel exists,
            // so changing them here reaches only installs where the channel has not been created
            // yet.
            nm.createNotificationChannel(
                NotificationChannel(
                    "resident_sos_alarm",
                    "SOS de residentes",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description =
                        "Suena cuando un residente pide ayuda con SOS en tu edificio durante el turno."
                    enableVibration(true)
                    // Starts at once (0 ms delay), then gives three 900 ms pulses separated by 400
                    // ms pauses, 3500 ms in all.
                    vibrationPattern = VIBRATION
                    // Public lockscreen visibility lets the full alert content show on a locked
                    // screen.
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    // USAGE_ALARM plays the sound on the alarm stream. If neither default URI
                    // exists, alarmSound is null and the channel gets no sound.
                    setSound(
                        alarmSound,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                },
            )
        }

        // Ongoing and not auto-cancelled, so the entry stays until it is cancelled in code under
        // the same id. A blank title gets a generic text; otherwise the place is shown.
        // setOnlyAlertOnce(false) makes each re-post alert again.
        val notification =
            NotificationCompat.Builder(context, "resident_sos_alarm")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("SOS de residente")
                .setContentText(
                    if (alert.title.isBlank()) {
                        "Abre Guardia para ver el SOS"
                    } else {
                        "${alert.place} · Toca para responder"
                    },
                )
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setContentIntent(openMainIntent(context, alert))
                // Wakes the locked screen with the alarm activity.
                .setFullScreenIntent(
                    fullScreenIntent(context, alert.dispatchId),
                    /* highPriority = */ true,
                )
                .build()

        // Keep the alarm sound repeating until the notification is handled.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT

        // The same id for the same dispatch means a repeat ring replaces the entry rather than
        // adding a second one.
        notificationManager.notify(notificationId(alert.dispatchId), notification)
    }

    /**
     * CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive these extras instead of
     * stacking a new copy. The extras point it at the DispatchInbox screen and carry the dispatch
     * id under both the push key and the residentSos key.
     */
    private fun openMainIntent(
        context: Context,
        alert: ResidentSosAlert,
    ): PendingIntent {
        // Reusing the notification id as request code gives each dispatch its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        val requestCode = notificationId(alert.dispatchId)
        return PendingIntent.getActivity(
            context,
            requestCode,
            Intent(context, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                )
                .putExtra("scg.push.screen", "DispatchInbox")
                .putExtra("scg.push.dispatchId", alert.dispatchId)
                .putExtra("scg.residentSos.dispatchId", alert.dispatchId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Launches the alarm activity with only the residentSos dispatch id. NO_USER_ACTION marks the
     * launch as not started by the user.
     */
    private fun fullScreenIntent(
        context: Context,
        dispatchId: String,
    ): PendingIntent {
        // Example: a notification id of 42 gives the tap intent 42 and this one 43. At
        // Int.MAX_VALUE the sum wraps to Int.MIN_VALUE, which is still distinct.
        val requestCode = notificationId(dispatchId) + 1 // distinct from the tap intent
        return PendingIntent.getActivity(
            context,
            requestCode,
            Intent(context, ResidentSosAlarmActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION,
                )
                .putExtra("scg.residentSos.dispatchId", dispatchId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    // ── Alarm UI ─────────────────────────────────────────────────────────────

    /**
     * The ack status the alarm UI renders, with its detail text. Returns null while
     * there is nothing to say yet.
     */
    internal fun status(alert: ResidentSosAlert): Pair<SyncStage, String>? =
        when (alert.ackState.ordinal) {
            // Mapping by ordinal ties each message to the declaration order of
            // ResidentSosAckState, so reordering its constants changes what each state shows.
            // Ordinal 0 yields null, and AlarmStatus then draws nothing.
            0 -> null
            1 ->
                SyncStage.Queued to
                    "«Voy en camino» está guardado en el teléfono. Se envía en cuanto haya conexión."
            2 -> SyncStage.Confirmed to "El servidor registró que vas en camino."
            // Only the exact lastError "not_on_duty" picks the on-duty message. Any other error,
            // or none, gets the generic refusal.
            3 ->
                SyncStage.Unconfirmed to
                    if (alert.lastError == "not_on_duty") {
                        "No figuras en servicio en este edificio, así que «Voy en camino» no quedó registrado. Llama a la central."
                    } else {
                        "El servidor no aceptó «Voy en camino». Llama a la central."
                    }
            else -> throw NoWhenBranchMatchedException()
        }

    /**
     * Draws the stage's icon and word in the onSos color. The detail text is always the row's
     * spoken description and is printed only for Refused.
     */
    @Composable
    internal fun AlarmStatus(alert: ResidentSosAlert) {
        // A null status returns before anything is drawn.
        val (stage, detail) = status(alert) ?: return
        with(LocalGuardStatus.current) {
            val mark = stage.mark()
            // Merging descendants under one contentDescription makes screen readers read the
            // detail as a single node. That is why the icon carries no description of its own.
            Row(
                modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = detail },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painterResource(mark.glyph.icon),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = onSos,
                )
                Text(
                    mark.word,
                    color = onSos,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Queued and Confirmed details are only spoken. Refused also shows its detail on
            // screen.
            if (alert.ackState == ResidentSosAckState.Refused) {
                Text(detail, color = onSos, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }

    /**
     * With a null alert it shows a fallback heading and a disabled respond button. The secondary
     * button is drawn in every state.
     */
    @Composable
    internal fun ResidentSosFullScreen(
        alert: ResidentSosAlert?,
        onRespond: () -> Unit,
        onSecondary: () -> Unit,
    ) {
        with(LocalGuardStatus.current) {
            // Fills the screen in the sos color, stays inside the safe-drawing insets, and scrolls
            // so large font sizes are not clipped.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(sos)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "SOS de residente",
                    color = onSos,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = alert?.place ?: "Un residente pidió ayuda",
                    modifier = Modifier.semantics(mergeDescendants = false) { },
                    color = onSos,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                )
                // The received-time line needs the alert's timestamp, so it appears only when
                // there is an alert.
                if (alert != null) {
                    ResidentSosReceivedLine(
                        alert = alert,
                        color = onSos,
                        textStyle = MaterialTheme.typography.bodyLarge,
                    )
                }

                Spacer(Modifier.heightIn(min = 24.dp))

                // Once the ack state moves past Ringing, the status block replaces the button, so
                // the guard cannot send the response twice from this screen.
                if (alert?.ackState == ResidentSosAckState.Ringing || alert == null) {
                    // Enabled only with a real alert. In the null case the button is shown but
                    // inert.
                    Button(
                        onClick = onRespond,
                        enabled = alert != null,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = onSos,
                                contentColor = sos,
                            ),
                    ) {
                        Text(
                            "Voy en camino",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        "Respondes aquí sin desbloquear. Lo que escribió el residente se ve en Guardia.",
                        color = onSos,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                } else {
                    // Reached only with a non-null alert that is not Ringing, as the condition
                    // above guarantees.
                    AlarmStatus(alert = alert)
                }

                OutlinedButton(
                    onClick = onSecondary,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    colors =
                        ButtonDefaults.outlinedButtonColors(
                            contentColor = onSos,
                        ),
                    content = openAppButtonContent,
                )
            }
        }
    }
}

/** When the phone got the alert, as time gone by, counted up once a second. */
@Composable
private fun ResidentSosReceivedLine(alert: ResidentSosAlert, color: Color, textStyle: TextStyle) {
    // Starts from the current wall-clock time; tickNow supplies the later values of now.
    val now by produceState(System.currentTimeMillis()) { tickNow() }
    // Whole seconds elapsed, clamped at 0, so a receive time ahead of the phone clock shows 0 s.
    val seconds = ((now - alert.receivedOnPhoneAtEpochMs) / 1000L).coerceAtLeast(0L)
    // Example: 59 s shows "59 s", and 125 s shows "2 min" because integer division drops the
    // remainder. 3700 s still shows "61 min", since there is no hour unit.
    val ago = if (seconds < 60) "$seconds s" else "${seconds / 60} min"
    Text("Recibida hace $ago", color = color, style = textStyle)
}
