package com.ralbedor.guard.n1.ui

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.startWorkManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubkeystore.FakeAndroidKeyStore
import stubserver.StubServer

/** The device as MainActivity finds it: keystore, WorkManager, signed out, the server started, GPS on. */
internal fun prepareDevice(server: StubServer) {
    FakeAndroidKeyStore.install()
    startWorkManager()
    synchronized(GuardCredentialStore.Companion) { GuardCredentialStore.instance = null }
    // The app's database singleton outlives a test in this JVM; each test opens its own.
    GuardDatabase.instance = null
    // The view-model factory keeps the first Application of the JVM; each test has its own, and so
    // its own files (an earlier test's clock-in record would be read and sent again).
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    server.start(0)
    ApiEndpoints.base = server.baseUrl
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

/** The window [root] as drawn, to /tmp/[dir]-shots/[name].png, for a look. */
internal fun shot(root: View, dir: String, name: String) {
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("/tmp/$dir-shots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Signs in, clocks in and opens the PORTERÍA tab with its post orders read and its blocked list shown. */
internal fun ComposeTestRule.clockInAtTheGate() {
    clockIn()
    onNodeWithTag("nav-porteria", useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    // "Leído" is offered once the clock-in's work is done (the app is no longer busy).
    waitUntil(40_000) { onAllNodes(hasTestTag("consigna-leido") and isEnabled(), true).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("consigna-leido", useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    waitUntil(20_000) { onAllNodes(hasText("Bloqueados · ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
}

internal fun ComposeTestRule.waitForText(text: String) = waitUntil(20_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/** Signs the seed guard in on the sign-in screen and waits for [shown]. */
internal fun ComposeTestRule.signIn(shown: String = "Empezar turno") {
    onNode(hasSetTextAction() and hasText("Correo")).performTextInput(StubServer.SEED_EMAIL)
    onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput(StubServer.SEED_PASSWORD)
    onNodeWithText("Entrar").performClick()
    waitForText(shown)
}

/** The device's GPS reports a fix at [lat], [lng]. */
internal fun simulateFix(lat: Double, lng: Double) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 10f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )
}

/** Signs in and presses "Empezar turno" with the GPS at [lat], [lng]; waits for the shell's tabs. */
internal fun ComposeTestRule.clockIn(lat: Double = StubServer.SEED_SITE_LAT, lng: Double = StubServer.SEED_SITE_LNG, waitShell: Boolean = true) {
    signIn()
    simulateFix(lat, lng)
    // The location disclosure shows over the off-duty screen first.
    onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().forEach { _ -> onAllNodes(hasText("Ahora no"))[0].performClick() }
    val startButton = hasText("Empezar turno") and hasClickAction()
    waitUntil(20_000) { onAllNodes(startButton).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(startButton)[0].performClick()
    shadowOf(Looper.getMainLooper()).idle()
    if (waitShell) waitUntil(20_000) { onAllNodes(hasTestTag("nav-mas")).fetchSemanticsNodes().isNotEmpty() }
}

/** The device's active network reports internet, validated (Robolectric's default has neither), and the app's network callbacks hear of it. */
internal fun goOnline() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, caps) }
}

/** Waits (up to 60 s, running the main thread's work) for the server to hold what [read] looks for. */
internal fun <T : Any> waitForServer(read: () -> T?): T {
    val until = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < until) {
        runCatching(read).getOrNull()?.let { return it }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }
    throw AssertionError("the server never held it")
}
