/*
 * Supplies the title and body text slots for a dialog asking to let a resident SOS appear over the
 * lock screen while on duty.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.ShiftPhase

/** Session keys for which the full-screen-intent ask has already been handled. */
internal val fullScreenAskedSessions = LinkedHashSet<String>()

/**
 * The ask for `USE_FULL_SCREEN_INTENT` on API 34+, shown while on duty when
 * the permission is not granted, at most once per session.
 */
@Composable
internal fun FullScreenIntentAsk(state: DutyUiState) {
    val context = LocalContext.current
    // Saveable: a rotation must not forget that this session was already asked.
    val askedThisShift = rememberSaveable { mutableStateOf<String?>(null) }
    val session = state.session as? DutySession.Active
    // Falls back to the shift id when the server session id is null or blank, so the
    // once-per-session key still exists.
    val serverSessionId = session?.serverSessionId?.takeIf { it.isNotBlank() } ?: session?.shiftId
    val onDuty = state.phase == ShiftPhase.OnDuty
    // Below API 34 the permission needs no runtime grant, and Robolectric cannot answer the query,
    // so both count as already decided. A missing NotificationManager also counts as granted, so
    // no ask appears.
    val canDecide = if (Build.FINGERPRINT == "robolectric" || Build.VERSION.SDK_INT < 34) {
        true
    } else {
        context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() ?: true
    }

    // Both the process-wide set and the saveable state must miss this key. Either one alone
    // suppresses the ask.
    val needsAsk = serverSessionId != null && serverSessionId.isNotBlank() &&
        !fullScreenAskedSessions.contains(serverSessionId) && onDuty && Build.VERSION.SDK_INT >= 34 &&
        !canDecide && askedThisShift.value != serverSessionId
    // Repeats the null check so the lambdas below capture a non-null String.
    if (!needsAsk || serverSessionId == null) return
    val onOpenSettings = remember(askedThisShift, serverSessionId, context) {
        {
            // Marks the session before leaving the app, so returning from settings does not show
            // the ask again.
            fullScreenAskedSessions.add(serverSessionId)
            askedThisShift.value = serverSessionId
            // This is a settings screen, not a permission sheet; it will not
            // auto-return.
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                    .setData(Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
    val onLater = remember(askedThisShift, serverSessionId) {
        {
            fullScreenAskedSessions.add(serverSessionId)
            askedThisShift.value = serverSessionId
            Unit
        }
    }
    FullScreenIntentDialog(onOpenSettings = onOpenSettings, onLater = onLater)
}

@Composable
internal fun FullScreenIntentDialog(
    onOpenSettings: () -> Unit,
    onLater: () -> Unit,
) {
    // Dismissing outside the buttons counts as Later.
    GuardAlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            PrimaryButton("Abrir ajustes", true, onOpenSettings)
        },
        dismissButton = {
            SecondaryButton("Ahora no", true, onLater)
        },
        title = { Text("SOS sobre la pantalla de bloqueo") },
        // The alert still sounds and shows at the top if the permission stays off.
        text = {
            Text(
                "Mientras estás en servicio, un SOS de un residente puede mostrarse sobre la pantalla de " +
                    "bloqueo. El teléfono todavía no lo permite. Si no lo activas, el aviso igual suena y se " +
                    "muestra arriba.",
            )
        },
    )
}
