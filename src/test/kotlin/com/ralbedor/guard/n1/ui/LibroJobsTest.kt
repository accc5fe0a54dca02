package com.ralbedor.guard.n1.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralbedor.guard.n1.launchMain
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.io.File

/** J25 through MainActivity against the server stand-in: a "Novedad" written on the LIBRO tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class LibroJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val st get() = server.state

    @Before fun start() = prepareDevice(server)

    @After fun stop() = server.stop()

    @Test fun aNovedadIsWrittenToTheServersLogbook() = launchMain { activity ->
        compose.onDutyInLibro()
        compose.onNodeWithTag("report-text").performTextInput("Ronda sin novedad en el sector norte")
        compose.onNodeWithTag("report-send").performClick()
        val entry = waitFor { st.logbook.values.firstOrNull { it.s("body") == "Ronda sin novedad en el sector norte" } }
        assertEquals(Seed.SITE_ID, entry.s("siteId"))
        compose.waitForText("Ronda sin novedad en el sector norte")
        shot(activity, "libro-novedad")
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onDutyInLibro() {
        clockIn()
        onNodeWithTag("nav-libro").performClick()
        waitForText("Nueva novedad")
    }

    /** Waits (up to 60 s, running the main thread's work) for the server to hold what [read] looks for. */
    private fun <T : Any> waitFor(read: () -> T?): T {
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            runCatching(read).getOrNull()?.let { return it }
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("the server never held it")
    }

    private fun JsonObject.s(key: String): String? = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content

    /** The screen as drawn, to /tmp/libro-shots/[name].png, for a look. */
    private fun shot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("/tmp/libro-shots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
