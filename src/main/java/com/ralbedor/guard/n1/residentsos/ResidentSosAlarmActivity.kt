package com.ralbedor.guard.n1.residentsos

import android.app.KeyguardManager
import android.app.NotificationManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.session.GuardCredentialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ventana de alarma para SOS del residente, visible sobre la pantalla de bloqueo.
 * Al tocar "Voy en camino" se registra el acuse y se encola el envío pendiente.
 */
class ResidentSosAlarmActivity : ComponentActivity() {

    private val repository: ResidentSosAlertRepository by lazy {
        ResidentSosAlertRepository(GuardDatabase.get(this).residentSosAlertDao())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is set before super.onCreate, so it applies before any content is attached.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)

        // From API 27 these activity methods replace the deprecated flags for showing over the
        // lock screen and waking the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Without a dispatch id or a signed-in account there is nothing to acknowledge, so the
        // window closes before any content is set.
        val dispatchId = intent.getStringExtra("scg.residentSos.dispatchId").orEmpty()
        val accountId = GuardCredentialStore.get(this).profile.value?.accountId.orEmpty()
        if (dispatchId.isBlank() || accountId.isBlank()) {
            finish()
            return
        }

        setContent {
            MaterialTheme {
                ResidentSosAlarmScreen(
                    accountId = accountId,
                    dispatchId = dispatchId,
                    repository = repository,
                    onAcknowledge = { acknowledge(accountId, dispatchId) },
                    onOpenApp = { openApp() },
                )
            }
        }
    }

    /**
     * The ringing alarm is cancelled; the ack is recorded on the IO dispatcher; the flush is
     * enqueued only after requestAck returns.
     */
    private fun acknowledge(accountId: String, dispatchId: String) {
        getSystemService(NotificationManager::class.java)?.cancel(ResidentSosDuty.notificationId(dispatchId))
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                repository.requestAck(accountId, dispatchId, System.currentTimeMillis())
            }
            OutboxFlushWorker.enqueue(this@ResidentSosAlarmActivity, ApiEndpoints.base)
        }
    }

    /** Pide desbloquear el dispositivo antes de abrir la app principal. */
    private fun openApp() {
        val launch = {
            packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
            finish()
        }
        val keyguardManager = getSystemService(KeyguardManager::class.java)
        // Before API 26, or with no keyguard service, the app opens directly. Otherwise, if
        // dismissal fails or is cancelled, nothing launches and the alarm stays open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(
                this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() {
                        launch()
                    }
                },
            )
        } else {
            launch()
        }
    }
}

/**
 * The alarm for one dispatch: the stored alert of [accountId] as it changes, with "Voy en camino"
 * calling [onAcknowledge] and the secondary button [onOpenApp]. Until the row is read the alert is
 * null, which shows the place placeholder and a disabled respond button.
 */
@Composable
internal fun ResidentSosAlarmScreen(
    accountId: String,
    dispatchId: String,
    repository: ResidentSosAlertRepository,
    onAcknowledge: () -> Unit,
    onOpenApp: () -> Unit,
) {
    val alerts by remember(repository, accountId) { repository.observe(accountId) }.collectAsState(initial = emptyList())
    ResidentSosDuty.ResidentSosFullScreen(
        alert = alerts.firstOrNull { it.dispatchId == dispatchId },
        onRespond = onAcknowledge,
        onSecondary = onOpenApp,
    )
}
