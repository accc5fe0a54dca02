package com.ralbedor.guard.n1.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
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
import stubserver.StubServer
import stubserver.s
import java.io.File

/** J21–J23 through MainActivity against the server stand-in: a report with its photo, an SOS, and what follows an SOS. */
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
        compose.onNodeWithTag("report-photo").tap()
        // The shutter is enabled once the camera stand-in is bound.
        until(hasTestTag("capture-shutter") and isEnabled())
        compose.onNodeWithTag("capture-shutter").tap()
        until(hasTestTag("incident-photo-ready"))
        shot(activity, "reporte-form")
        compose.onNodeWithTag("report-send").tap()
        val incident = waitFor(activity) { st.incidents.values.firstOrNull { it.s("typeKey") == "intrusion" && it.media().isNotEmpty() } }
        assertEquals("Reja forzada en el acceso norte", incident.s("title"))
        val mediaId = incident.media().single()
        waitFor(activity) { st.media[mediaId]?.takeIf { it.s("status") == "stored" } }
        assertTrue(st.mediaBytes.getValue(mediaId).isNotEmpty())
    }

    /** Waits, running the main thread's queued work (the camera's callbacks land there), for a node matching [matcher]. */
    private fun until(matcher: SemanticsMatcher) = try { compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println("DEBUGTREE\n" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).let { r -> (0 until r.fetchSemanticsNodes().size).joinToString("\n") { r[it].printToString() } }); throw e }

    private fun JsonObject.media(): List<String> =
        (this["media"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { (it as JsonObject).s("mediaId")!! }

    /** Clicks through the node's own action: on this small screen the dock covers the page's lower rows. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** Waits (up to 60 s, the app's outbox drained meanwhile) for the server to hold what [read] looks for. */
    private fun <T : Any> waitFor(activity: Activity, read: () -> T?): T {
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            runCatching(read).getOrNull()?.let { return it }
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("the server never held it")
    }

    /** The screen as drawn, to /tmp/reporte-shots/[name].png, for a look. */
    private fun shot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("/tmp/reporte-shots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
