package com.ralbedor.guard.n1.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.ralbedor.guard.n1.assistant.AssistantViewModel
import com.ralbedor.guard.n1.calls.CallActivity
import com.ralbedor.guard.n1.calls.CallController
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.location.DutyLocationFeed
import com.ralbedor.guard.n1.location.GpsAsk
import com.ralbedor.guard.n1.location.GpsAskStore
import com.ralbedor.guard.n1.location.GpsFixStatus
import com.ralbedor.guard.n1.location.LocationPermissionLevel
import com.ralbedor.guard.n1.location.toGeoPoint
import com.ralbedor.guard.n1.push.PushScreen
import com.ralbedor.guard.n1.push.PushTokenWorker
import com.ralbedor.guard.n1.scan.NfcHelper
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.sync.HeartbeatWorker
import com.ralbedor.guard.n1.threads.ThreadRef
import io.sentry.android.core.AndroidLogger
import io.sentry.android.core.SentryAndroid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    val vm: DutyViewModel by viewModels()
    val threads: ThreadsViewModel by viewModels()
    internal val assistant: AssistantViewModel by viewModels()

    // Guard sign-in state, held here so the sign-in composable's busy/error
    // survive rotations.
    internal val credentials by lazy { GuardCredentialStore.get(this) }
    internal var loginBusy by mutableStateOf(false)
    internal var loginError by mutableStateOf<String?>(null)

    /** Whether the screen is started (between onStart and onStop). */
    internal var visible = false

    // The "turn on precise location" / battery prompts — the user's answer
    // persists in prefs so an answered ask is not repeated.
    private val gpsAsks by lazy { GpsAskStore(this) }
    internal var gpsAsk by mutableStateOf<GpsAsk?>(null)
    internal var permissionDisclosure by mutableStateOf(false)

    /** true = se muestra el aviso que lleva a los ajustes de la app. */
    internal var permissionSettings by mutableStateOf(false)

    internal val onPermissionDisclosureDismiss: () -> Unit = {
        permissionDisclosure = false
    }

    /**
     * The dialog is closed first, so it goes away even if the settings screen fails to open.
     */
    internal val onOpenPermissionSettings: () -> Unit = {
        permissionSettings = false
        // Abrir los ajustes puede fallar en algunos equipos; se ignora el error.
        runCatching { startActivity(appSettings(packageName)) }
    }

    internal val onPermissionSettingsDismiss: () -> Unit = {
        permissionSettings = false
    }

    /**
     * The flag is saved before the request, so the disclosure counts as shown even if the user
     * then denies.
     */
    internal val onPermissionDisclosureAccept: () -> Unit = {
        permissionDisclosure = false
        // Se recuerda que el aviso ya se mostró y se piden solo los permisos que faltan.
        getSharedPreferences("guard_permission_disclosure", MODE_PRIVATE).edit().putBoolean("requested", true).apply()
        val missing = neededPermissions()
        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    /**
     * The central phone is read when the button is pressed, not when these actions are built.
     */
    internal val permissionsChatActions =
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

    // The duty location service's status: the server closing the shift ends it here, any other
    // status is shown as a GPS notice.
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra("status")?.let { s ->
                // Only this exact text ends the shift.
                if (s == "El servidor cerró este turno: el GPS se apagó.") {
                    vm.endShiftClosedByServer()
                } else {
                    // The notice is set on the field and in the state flow so both stay in step.
                    vm.gpsNotice = s
                    vm._state.update { it.copy(gpsNotice = s, statusMessage = s) }
                }
            }
            refreshGpsAsk()
        }
    }

    // System location services switching off or on again.
    private val locationSwitchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshLocationSwitch()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SentryAndroid.init(this, AndroidLogger()) { options ->
            options.isEnableAutoSessionTracking = true
        }
        if (savedInstanceState == null) {
            // Runs only on a fresh launch, not after a rotation.
            lifecycleScope.launch(Dispatchers.IO) { HeartbeatWorker.schedule(applicationContext) }
        }
        intent?.getBooleanExtra("scg_test_crash", false)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(0, 0),
            navigationBarStyle = SystemBarStyle.light(0, 0),
        )
        super.onCreate(savedInstanceState)
        // Show the in-app location disclosure before the system prompt.
        if (permissionPrompt() == PermissionDisclosure.Prompt.Disclosure) {
            setPermissionDisclosure(true)
        }
        lifecycleScope.launch { refreshGpsAsk() }
        lifecycleScope.launch { refreshLocationSwitch() }
        // The view model's work while the screen is started, and the main-thread freeze watch.
        lifecycleScope.launch { watchScreenLifecycle() }
        lifecycleScope.launch { watchMainThreadWhileStarted() }
        // A fix is asked for whenever the screen enters the locating state (clock-in).
        lifecycleScope.launch {
            vm.state.map { it.locating }.distinctUntilChanged().collect { locating ->
                if (locating) locateOnDuty(mutableStateOf(vm.state.value))
            }
        }
        // Bind the NFC radio to this screen's lifecycle.
        NfcHelper.bind(this, vm::setNfcRadio)
        // A tapped push navigates to its context — only on a fresh launch,
        // a rotation already holds the state.
        if (savedInstanceState == null) {
            countAppSession(this)
            openFromPush(intent)
            // FCM auto-init is turned on only on a fresh launch while signed in.
            if (credentials.accessToken().isNotBlank()) {
                // Firebase may not be initialised in every build, so guard the call.
                if (FirebaseApp.getApps(this).isNotEmpty()) {
                    try {
                        FirebaseMessaging.getInstance().isAutoInitEnabled = true
                    } catch (_: IllegalStateException) {
                    }
                }
            }
        }

        setContent { MainScreen(this) }
    }

    // A tapped push or NFC tag while the app is already running lands here
    // instead of spawning a second activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls see this intent rather than the one that started the activity.
        setIntent(intent)
        openFromPush(intent)
        // The tag id is the scan payload of an opening NFC tap.
        @Suppress("DEPRECATION")
        val tag = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(
                android.nfc.NfcAdapter.EXTRA_TAG, Tag::class.java,
            )
        } else {
            intent.getParcelableExtra<Tag>(android.nfc.NfcAdapter.EXTRA_TAG)
        }
        // Each tag id byte becomes two uppercase hex digits. For example, bytes 0x04 and 0xA1 give
        // "04A1". A negative Byte still formats as its unsigned value.
        tag?.id?.joinToString("") { "%02X".format(it) }?.let { vm.onScanPayload(it, true) }
    }

    override fun onResume() {
        super.onResume()
        // Catch-up check for a live call session while signed in.
        if (GuardCredentialStore.get(this).accessToken().isNotBlank()) {
            val session = CallController.session(this)
            // A check is only started when the session is not already busy.
            if (!session.view.value.busy) {
                CallController.check(this, session)
            }
        }
        // Permission state can change outside the app (Settings flow).
        refreshGpsAsk()
        // Reload the site when off duty, or when the site's name is missing,
        // unless a start/end or a lookup is already in flight.
        vm.credentials.profile.value?.let { profile ->
            val s = vm.state.value
            // && binds tighter than ||, so this reloads when the site is present but unnamed, or
            // when off duty. A null site alone does not trigger a reload while on duty.
            if ((s.site?.name.isNullOrBlank() && s.site != null || s.phase == ShiftPhase.OffDuty) &&
                !s.busy && !s.siteLoading
            ) {
                vm.loadSessionSite(profile)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        visible = true
        vm.screenVisible.value = true
        threads.onScreenStarted(true)
        // Every receiver registered here is unregistered in onStop. Unregistering one that was
        // never registered throws.
        ContextCompat.registerReceiver(
            this, statusReceiver,
            IntentFilter("com.ralbedor.guard.n1.duty.STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Listen for the system location switch while visible.
        val switchFilter = IntentFilter("android.location.MODE_CHANGED")
        switchFilter.addAction("android.location.PROVIDERS_CHANGED")
        ContextCompat.registerReceiver(
            this, locationSwitchReceiver, switchFilter,
            ContextCompat.RECEIVER_EXPORTED, // system broadcast
        )
        // Broadcasts sent while the activity was stopped were missed, so the switch is re-read
        // right away.
        refreshLocationSwitch()
    }

    override fun onStop() {
        visible = false
        vm.screenVisible.value = false
        threads.onScreenStarted(false)
        unregisterReceiver(statusReceiver)
        unregisterReceiver(locationSwitchReceiver)
        super.onStop()
    }

    /** The login form's submit: busy until [SignInFlow] ends, which clears it and sets any error. */
    fun signIn(email: String, password: String) {
        loginBusy = true
        loginError = null
        lifecycleScope.launch { SignInFlow(this@MainActivity, email, password).run() }
    }

    /** Push registration: FCM's current token goes to the token upload worker. */
    internal fun pingPushHost() = PushHost()

    inner class PushHost {
        fun registerIfPossible() {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                PushTokenWorker.enqueue(applicationContext, token)
            }
        }
    }

    fun openFromPush(intent: Intent?) {
        // The payload's screen extra names the surface to open; the open
        // counter lets a repeated tap on the same screen still register.
        intent?.getStringExtra("scg.push.screen")
            ?.let { raw -> PushScreen.entries.firstOrNull { it.name == raw } }
            ?.let { screen ->
                vm._state.update { it.copy(pushScreen = screen, pushOpenCount = it.pushOpenCount + 1) }
                // Refetch for the opened surface, only while a duty is owned.
                if (vm.ownedDuty() != null) {
                    // This when must list every PushScreen entry, so a new screen needs a branch
                    // here.
                    when (screen) {
                        PushScreen.PostOrder -> vm.loadCurrentPostOrder()
                        PushScreen.Porteria, PushScreen.PorteriaMessages ->
                            vm.viewModelScope.launch { vm.openFromPushGate() }
                        // Route only.
                        PushScreen.Home, PushScreen.Central -> {}
                        PushScreen.DispatchInbox -> vm.viewModelScope.launch(Dispatchers.IO) {
                            vm.openFromPushDispatches()
                        }
                    }
                }
            }
        // A push may name the thread to open — "guard:me" central,
        // "unit:<id>" a unit.
        intent?.getStringExtra("scg.push.thread")?.let { raw ->
            val ref = when {
                raw == "guard:me" -> ThreadRef.Central
                // "unit:" with nothing after it gives no target and is ignored.
                raw.startsWith("unit:") -> raw.removePrefix("unit:").takeIf { it.isNotBlank() }
                    ?.let(ThreadRef::Unit)
                else -> null
            }
            ref?.let { target ->
                if (target is ThreadRef.Unit) {
                    // The account id is read when the intent is handled, before the coroutine
                    // starts.
                    val accountId = threads.accountId()
                    threads.viewModelScope.launch { threads.openThread(target, accountId) }
                }
            }
        }
    }

    /**
     * Rationale is false both before the first request and after a permanent denial, so the stored
     * "requested" flag tells them apart. Requested with no rationale means the system dialog will
     * not show again, so Settings is offered.
     */
    fun permissionPrompt(): PermissionDisclosure.Prompt {
        val needed = neededPermissions()
        val requested = getSharedPreferences("guard_permission_disclosure", MODE_PRIVATE)
            .getBoolean("requested", false)
        return when {
            needed.isEmpty() -> PermissionDisclosure.Prompt.None
            !requested -> PermissionDisclosure.Prompt.Disclosure
            needed.any { shouldShowRequestPermissionRationale(it) } -> PermissionDisclosure.Prompt.Disclosure
            else -> PermissionDisclosure.Prompt.Settings
        }
    }

    /**
     * Returns only permissions not yet granted. POST_NOTIFICATIONS is a runtime permission only
     * from API 33. An empty list means nothing needs asking.
     */
    fun neededPermissions(): ArrayList<String> {
        val needed = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        return ArrayList(
            needed.filter {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            },
        )
    }

    internal fun answerGpsAsk(ask: GpsAsk, accepted: Boolean) {
        // The prompt is cleared first so it closes even when the answer is ignored.
        gpsAsk = null
        val onDuty = vm.state.value.phase == ShiftPhase.OnDuty
        // A battery answer after the shift ended is ignored.
        if (ask == GpsAsk.BatteryExemption && !onDuty) {
            return
        }
        // Declined asks are stored too, so neither ask is repeated whatever the answer.
        gpsAsks.prefs.edit().putBoolean(ask.name, true).apply()
        if (!accepted) {
            refreshGpsAsk()
            return
        }
        when (ask) {
            GpsAsk.PreciseLocation -> permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
            GpsAsk.BatteryExemption -> {
                // Fall back to the general settings list if the direct request is unavailable.
                runCatching {
                    startActivity(
                        Intent(
                            "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                            Uri.parse("package:$packageName"),
                        ),
                    )
                }.onFailure {
                    runCatching { startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) }
                }
            }
        }
    }

    fun refreshGpsAsk() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val level = when {
            fine -> LocationPermissionLevel.Precise
            coarse -> LocationPermissionLevel.Approximate
            else -> LocationPermissionLevel.None
        }
        // Sync the grant from the system — the dialog block flag only holds
        // while location stays denied.
        vm._state.update {
            // The block flag can only be cleared here, never set. Any location grant clears it.
            val blocked = it.locationDialogBlocked && level == LocationPermissionLevel.None
            // Keeps the same state instance when neither field changed.
            if (it.locationPermission == level && it.locationDialogBlocked == blocked) {
                it
            } else {
                it.copy(locationPermission = level, locationDialogBlocked = blocked)
            }
        }
        if (level != LocationPermissionLevel.None) {
            vm.resumeDutyGps()
        } else {
            vm._state.update {
                // When location is revoked, an active session that still reports GPS on is
                // switched off.
                val active = (it.session as? DutySession.Active)?.takeIf { session -> session.gpsOn }
                if (active != null) it.copy(session = active.copy(gpsOn = false)) else it
            }
        }
        refreshLocationSwitch()
        // Read after the state updates above, so the checks below see the current phase.
        val onDuty = vm.state.value.phase == ShiftPhase.OnDuty
        HeartbeatWorker.sendIfChanged(this)
        // Drop the battery prompt if the shift already ended before it could be asked.
        if (gpsAsk == GpsAsk.BatteryExemption && !onDuty) {
            gpsAsk = null
        }
        // A new ask is only worked out when none is pending and a profile is signed in, so a
        // pending prompt is never replaced here.
        if (gpsAsk == null && credentials.profile.value != null) {
            // Re-read every time — the exemption can change outside the app.
            val exempt = runCatching {
                getSystemService(PowerManager::class.java)!!
                    .isIgnoringBatteryOptimizations(packageName)
            }.getOrDefault(true) // can't evaluate → no prompt
            val sdk = Build.VERSION.SDK_INT
            val preciseAlreadyAsked = gpsAsks.prefs.getBoolean(GpsAsk.PreciseLocation.name, false)
            val batteryAlreadyAsked = gpsAsks.prefs.getBoolean(GpsAsk.BatteryExemption.name, false)
            // The precise ask comes first and does not need a duty, only API 31+ and an
            // approximate grant. The battery ask needs an active duty, some location grant and no
            // exemption. For example, on SDK 33 with approximate location, precise not yet asked
            // and off duty, this gives PreciseLocation.
            gpsAsk = if (sdk >= 31 && level == LocationPermissionLevel.Approximate && !preciseAlreadyAsked) {
                GpsAsk.PreciseLocation
            } else if (onDuty && level != LocationPermissionLevel.None && !exempt && !batteryAlreadyAsked) {
                GpsAsk.BatteryExemption
            } else {
                null
            }
        }
    }

    /**
     * Re-read the system location-services toggle and resume duty GPS when
     * services are on and location is granted.
     */
    fun refreshLocationSwitch() {
        // If the LocationManager is missing or the call throws, services are treated as off.
        val enabled = (getSystemService(LOCATION_SERVICE) as? LocationManager)
            ?.let { runCatching { LocationManagerCompat.isLocationEnabled(it) }.getOrDefault(false) }
            ?: false
        vm._state.update {
            if (it.locationServicesOn == enabled) it else it.copy(locationServicesOn = enabled)
        }
        // refreshGpsAsk also calls this, so resumeDutyGps can run twice in one refresh.
        if (enabled && vm.state.value.locationPermission != LocationPermissionLevel.None) {
            vm.resumeDutyGps()
        }
    }

    /** A fix from the on-duty location check, judged as the duty location feed judges its fixes. */
    internal fun onFixCaptured(location: Location) {
        val point = location.toGeoPoint()
        vm.onGpsFix(GpsFixStatus(point.accuracyM, DutyLocationFeed.stateOf(point), location.elapsedRealtimeNanos))
        // The fix clock-in asked for seals its record.
        vm.onEnterDutyFix(point)
    }

    /**
     * Coarse alone is enough to count as having location permission.
     */
    fun hasLocationPermission(): Boolean =
        LOCATION_PERMISSIONS.any {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    fun setPermissionDisclosure(visible: Boolean) {
        permissionDisclosure = visible
    }

    /**
     * Registered during construction, as the result API requires before the activity starts. Any
     * result, granted or not, re-runs the ask check.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { refreshGpsAsk() }

    companion object {
        val LOCATION_PERMISSIONS = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    }
}

/** The system screen of this app's details, where its permissions are switched on. */
internal fun appSettings(packageName: String): Intent =
    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
