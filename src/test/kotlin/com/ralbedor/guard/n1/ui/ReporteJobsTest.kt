package com.ralbedor.guard.n1.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.location.DutyLocationService
import kotlinx.serialization.json.JsonObject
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
import stubserver.Seed
import stubserver.StubServer
import stubserver.with
import com.ralbedor.guard.n1.calls.CallActivity
import java.time.Duration
import stubserver.s
import java.io.File

/** The report jobs through MainActivity against the server stand-in: a report with its photo, an SOS, and what follows an SOS. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ReporteJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val st get() = server.state
    private val camera = File.createTempFile("reporte-camera", ".png")

    @Before fun start() {
        prepareDevice(server)
        // The camera stand-in sees this image.
        val image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
        camera.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, camera.path)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After fun stop() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        WorkManager.getInstance(app).cancelAllWork()
        DutyLocationService.stop(app)
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
        camera.delete()
        server.stop()
    }

    @Test fun reportAnIncidentWithItsPhoto() = launchMain { activity ->
        compose.clockIn()
        compose.onNodeWithTag("nav-libro").tap()
        compose.waitForText("Intrusión")
        compose.onNodeWithText("Intrusión").tap()
        compose.onNodeWithTag("report-text").performTextInput("Reja forzada en el acceso norte")
        takeReportPhoto()
        shot(activity, "reporte-form")
        compose.onNodeWithTag("report-send").tap()
        val incident = waitForServer { st.incidents.values.firstOrNull { it.s("typeKey") == "intrusion" && it.media().isNotEmpty() } }
        assertEquals("Reja forzada en el acceso norte", incident.s("title"))
        val mediaId = incident.media().single()
        waitForServer { st.media[mediaId]?.takeIf { it.s("status") == "stored" } }
        assertTrue(st.mediaBytes.getValue(mediaId).isNotEmpty())
    }

    /** A novedad whose photo can't be read says so; "Sin foto" sends it without the photo. */
    @Test fun aNovedadWhosePhotoIsNotReadyGoesOutWithoutIt() = launchMain { activity ->
        compose.clockIn()
        compose.onNodeWithTag("nav-libro").tap()
        compose.onNodeWithTag("report-text").performTextInput("Foco quemado en la entrada")
        takeReportPhoto()
        // The photo's file is gone before the send.
        File(activity.filesDir, "evidence").listFiles()!!.forEach { it.delete() }
        compose.onNodeWithTag("report-send").tap()
        compose.waitForText("Foto no lista")
        compose.onNodeWithText("Sin foto").tap()
        val entry = waitForServer { st.logbook.values.firstOrNull { it.s("body") == "Foco quemado en la entrada" } }
        assertEquals(Seed.SITE_ID, entry.s("siteId"))
    }

    @Test fun holdSosCancelItThenSendIt() = launchMain { activity ->
        compose.clockIn()
        // The band's button is held for its three seconds, then the SOS is cancelled.
        compose.onNodeWithTag("sos-fab").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(3_200)
        compose.onNodeWithTag("sos-fab").performTouchInput { up() }
        until(hasText("¿Enviar SOS?"))
        shot(activity, "sos-panel")
        compose.onNodeWithTag("sos-cancel").tap()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("¿Enviar SOS?")).fetchSemanticsNodes().isEmpty() }
        // Armed again, it is confirmed and sent once.
        compose.onNodeWithTag("sos-ring").tap()
        until(hasText("Sí, enviar") and isEnabled())
        compose.onNodeWithText("Sí, enviar").tap()
        val sos = waitForServer { st.incidents.values.firstOrNull { it.s("kind") == "sos" } }
        assertEquals(Seed.SITE_ID, sos.s("siteId"))
        until(hasText("SOS enviado"))
        assertEquals(1, st.incidents.values.count { it.s("kind") == "sos" })
    }

    @Test fun afterAnSosAddDetailsSeeCentralsReplyAndCallCentral() {
        // The post order names the central's phone; the app follows Central's reply while it knows it.
        server.locked { st -> st.postOrders[Seed.POST_ORDER_ID] = st.postOrders.getValue(Seed.POST_ORDER_ID).let { o -> o.with("body" to o.s("body") + "\nCentral: +56 2 2345 6789") } }
        launchMain { activity ->
            compose.clockIn()
            compose.onNodeWithTag("sos-fab").tap()
            compose.onNodeWithTag("sos-ring").tap()
            until(hasText("Sí, enviar") and isEnabled())
            compose.onNodeWithText("Sí, enviar").tap()
            until(hasText("SOS enviado"))
            val id = st.incidents.values.single { it.s("kind") == "sos" }.s("id")!!
            // The details form's own check: blank details offer no send.
            compose.onNode(hasText("Enviar")).assertDoesNotExist()
            compose.onNode(hasSetTextAction() and hasText("Detalles")).performTextInput("Dos personas en el estacionamiento")
            compose.onNode(hasText("Enviar")).tap()
            waitForServer { st.incidents[id]?.takeIf { it.s("notes")!!.contains("Dos personas en el estacionamiento") } }
            until(hasText("Detalles enviados"))
            server.locked { st -> st.incidents[id] = st.incidents.getValue(id).with("status" to "acknowledged", "acknowledgedAt" to st.nowIso(), "acknowledgedBy" to "Central Norte") }
            // The app asks Central every 5 s.
            compose.waitUntil(20_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
                compose.onAllNodes(hasText("Central recibió", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Llamar central").tap()
            val call = shadowOf(activity).nextStartedActivity
            assertEquals(CallActivity::class.java.name, call.component?.className)
            assertEquals("+56223456789", call.getStringExtra(CallActivity.EXTRA_PHONE))
        }
    }

    /** Waits, running the main thread's queued work (the camera's callbacks land there), for a node matching [matcher]. */
    /** Takes the report's photo with the camera stand-in; the form then shows it attached. */
    private fun takeReportPhoto() {
        compose.onNodeWithTag("report-photo").tap()
        // The shutter is enabled once the camera stand-in is bound.
        until(hasTestTag("capture-shutter") and isEnabled())
        compose.onNodeWithTag("capture-shutter").tap()
        until(hasContentDescription("Foto adjunta"))
    }

    private fun until(matcher: SemanticsMatcher) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun JsonObject.media(): List<String> =
        (this["media"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { (it as JsonObject).s("mediaId")!! }

    /** Clicks through the node's own action: on this small screen the dock covers the page's lower rows. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** The screen as drawn, to /tmp/reporte-shots/[name].png, for a look. */
    private fun shot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        shot(activity.window.decorView, "reporte", name)
    }
}
