package com.ralbedor.guard.n1.ui

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.ralbedor.guard.n1.calls.CallActivity
import com.ralbedor.guard.n1.location.GpsAskStore
import com.ralbedor.guard.n1.session.GuardCredentialStore

class MainActivity : ComponentActivity() {

    private val vm: DutyViewModel by viewModels()

    private val credentialStore by lazy { GuardCredentialStore.get(this) }

    private val gpsAskStore by lazy { GpsAskStore(this) }

    private var permissionDisclosure by mutableStateOf(false)

    /** true = se muestra el aviso que lleva a los ajustes de la app. */
    private var permissionSettings by mutableStateOf(false)

    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    private val onPermissionDisclosureDismiss: () -> Unit = {
        permissionDisclosure = false
    }

    /**
     * The dialog is closed first, so it goes away even if the settings screen fails to open.
     */
    private val onOpenPermissionSettings: () -> Unit = {
        permissionSettings = false
        // Abrir los ajustes puede fallar en algunos equipos; se ignora el error.
        runCatching { startActivity(appSettings(packageName)) }
    }

    private val onPermissionSettingsDismiss: () -> Unit = {
        permissionSettings = false
    }

    /**
     * The flag is saved before the request, so the disclosure counts as shown even if the user
     * then denies.
     */
    private val onPermissionDisclosureAccept: () -> Unit = {
        permissionDisclosure = false
        // Se recuerda que el aviso ya se mostró y se piden solo los permisos que faltan.
        getSharedPreferences("guard_permission_disclosure", MODE_PRIVATE).edit().putBoolean("requested", true).apply()
        val missing = neededPermissions()
        if (missing.isNotEmpty()) {
            // The launcher is lateinit, so it must be registered before this callback can run.
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    /**
     * The central phone is read when the button is pressed, not when these actions are built.
     */
    private val permissionsChatActions =
        ChatCallActions(
            onAudioCall = {
                startActivity(
                    CallActivity.intent(this, "cl.guardapp.guardia.call.CALL", vm.state.value.centralPhone),
                )
            },
            onVideoCall = {
                startActivity(
                    CallActivity.intent(this, "cl.guardapp.guardia.call.VIDEO", vm.state.value.centralPhone),
                )
            },
        )

    /**
     * Keeps only items whose group is in BindDuty.LOCATION_PERMISSIONS and that are not yet
     * granted. Distinct stops a permission shared by two items from being asked twice. Empty when
     * all are granted.
     */
    private fun neededPermissions(): ArrayList<String> {
        return ArrayList(
            PermissionDisclosure.ITEMS
                .filter { it.group in BindDuty.LOCATION_PERMISSIONS }
                .flatMap { item -> item.permissions.filter { !isGranted(it) } }
                .distinct(),
        )
    }

    private fun isGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
    }
}
