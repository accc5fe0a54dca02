package com.ralbedor.guard.n1.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.startWorkManager
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubkeystore.FakeAndroidKeyStore
import stubserver.StubServer

/** J6 through MainActivity against the server stand-in: clock in at the site. */
@RunWith(RobolectricTestRunner::class)
class DutyJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() {
        FakeAndroidKeyStore.install()
        startWorkManager()
        synchronized(GuardCredentialStore.Companion) { GuardCredentialStore.instance = null }
        server.start(0)
        ApiEndpoints.base = server.baseUrl
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After fun stop() = server.stop()

    @Test fun clockInAtTheSiteOpensTheShellWithItsFourTabs() = launchMain {
        clockIn(StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG)
        listOf("nav-porteria", "nav-encomienda", "nav-libro", "nav-mas").forEach { compose.onNodeWithTag(it).assertExists() }
    }

    private fun signIn() {
        compose.onNode(hasSetTextAction() and hasText("Correo")).performTextInput(StubServer.SEED_EMAIL)
        compose.onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput(StubServer.SEED_PASSWORD)
        compose.onNodeWithText("Entrar").performClick()
        waitFor("Empezar turno")
    }

    private fun clockIn(lat: Double, lng: Double) {
        signIn()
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
        // The location disclosure shows over the off-duty screen first.
        compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().forEach { _ -> compose.onAllNodes(hasText("Ahora no"))[0].performClick() }
        val startButton = hasText("Empezar turno") and hasClickAction()
        compose.waitUntil(20_000) { compose.onAllNodes(startButton).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(startButton)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("nav-mas")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
}
