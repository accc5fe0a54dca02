package com.ralbedor.guard.n1.ui.simple

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.porter.HistoryPick
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.clockIn
import com.ralbedor.guard.n1.ui.prepareDevice
import com.ralbedor.guard.n1.ui.waitForText
import java.io.File
import java.time.LocalTime
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

/** J35 through MainActivity, signed in and on duty, against the server stand-in: the visit history. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ResidentesJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() = prepareDevice(server)

    @After fun stop() {
        server.stop()
        // No database or duty left over for the next test in this JVM.
        GuardDatabase.instance?.close()
        GuardDatabase.instance = null
        LocationDuty.running.set(false)
        DutyLocationService.runningNow = false
    }

    @Test fun historyShowsYesterdaysVisitAndAShiftWithoutThem() = launchMain { activity ->
        compose.clockIn()
        compose.open("porteria-historial")
        compose.waitForText("Felipe Araya")
        shot(activity, "historial")
        // The seed visit entered a day ago at this time of day: the other shift has none.
        val now = LocalTime.now(ChileTime.ZONE)
        val other = HistoryPick.DEFAULT_BANDS.first { band ->
            if (band.start < band.end) now !in band.start..band.end else now in band.end..band.start
        }
        compose.onNodeWithTag("turno-${other.name}").performScrollTo().performClick()
        compose.waitForText("Sin visitas")
    }

    private fun ComposeTestRule.open(tag: String) {
        waitUntil(20_000) {
            // The seed's post order takes over the gate until it is read.
            if (onAllNodes(hasTestTag("consigna-leido")).fetchSemanticsNodes().isNotEmpty()) {
                onNodeWithTag("consigna-leido").performClick()
            }
            onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
        }
        // Nodes in a scrolling page are brought into view first.
        runCatching { onNodeWithTag(tag).performScrollTo() }
        onNodeWithTag(tag).performClick()
    }

    /** The page as drawn, under /tmp for a look. */
    private fun shot(activity: Activity, name: String) {
        compose.waitForIdle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("/tmp/residentes-shots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
