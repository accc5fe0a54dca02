package com.ralbedor.guard.n1.ui

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.outbox.GuardDatabase
import android.os.Looper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import stubserver.s

/** J15, J18 and J19, the round, through MainActivity against the server stand-in, signed in and on duty. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class RondaJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val runs get() = server.state.runs.values

    @Before fun start() {
        // The database of an earlier test in this JVM holds its shift and round.
        GuardDatabase.instance = null
        prepareDevice(server)
    }

    @After fun stop() = server.stop()

    private fun waitFor(check: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun openRound() {
        compose.onNodeWithTag("nav-mas").performClick()
        compose.onNodeWithTag("mas-ronda").performClick()
    }

    /** Clocks in, opens the round page and starts the round; the server opens its run. */
    private fun startRound() {
        // After an earlier test in this JVM the location disclosure can come up over the shell.
        runCatching { compose.clockIn() }
        compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().forEach { _ -> compose.onAllNodes(hasText("Ahora no"))[0].performClick() }
        waitFor { compose.onAllNodes(hasTestTag("nav-mas")).fetchSemanticsNodes().isNotEmpty() }
        // The site's post order blocks the round until it is read (once on this device).
        waitFor { compose.onAllNodes(hasTestTag("consigna-leido")).fetchSemanticsNodes().isNotEmpty() || compose.onAllNodes(hasText("Recibo confirmado")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasTestTag("consigna-leido")).fetchSemanticsNodes().forEach { _ -> compose.onNodeWithTag("consigna-leido").performClick() }
        openRound()
        waitFor { compose.onAllNodes(hasText("Iniciar ronda") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Iniciar ronda").performClick()
        waitFor { runs.any { it.s("status") == "in_progress" } }
        compose.waitForText("0 de 4 puntos")
    }

    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("/tmp/$name.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun j15StartsTheSitesRoundOnTheServer() = launchMain {
        startRound()
        val run = runs.single()
        assertEquals("route-1", run.s("routeId"))
        compose.onNodeWithText("Ronda perimetral").assertIsDisplayed()
    }

    @Test fun j18ClosesTheRoundWithPointsLeftAfterAsking() = launchMain {
        startRound()
        compose.onNodeWithText("Cerrar ronda").performClick()
        compose.waitForText("Quedan 4 puntos")
        compose.onNodeWithText("Cerrar igual").performClick()
        waitFor { runs.single().s("status") == "completed" }
        compose.waitForText("Iniciar ronda")
    }

    @Test fun j19ShowsTheRoundsPointsOnTheMapAndEnlargesIt() = launchMain { activity ->
        startRound()
        val map = compose.onNodeWithTag("ronda-mapa").fetchSemanticsNode()
        assertTrue(map.config[SemanticsProperties.StateDescription], "4 puntos" in map.config[SemanticsProperties.StateDescription])
        screenshot(activity, "ronda-page")
        compose.onNodeWithTag("ronda-mapa").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Achicar mapa")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasTestTag("ronda-puntos")).fetchSemanticsNodes().isEmpty())
        screenshot(activity, "ronda-map")
    }

}
