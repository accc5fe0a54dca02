/*
 * Drives the patrol round end to end under Robolectric: each test runs MainActivity through
 * launchMain against a fresh StubServer, moves through the round page, and then checks both the
 * Compose screen and what the stub server recorded (runs, checkpoint events, media). openIdleRound
 * handles clock-in, the disclosure and the post order, then presses start; startRound builds on it
 * and waits for the server's in_progress run. Points are reached in three ways: by NFC through
 * tapNfc, which calls onNewIntent; by QR code through cameraSees; and by GPS through
 * DutyLocationService and simulateFix. Checkpoint events sit in the app's outbox, so tests call
 * flush before reading the server's events.
 */
package com.ralbedor.guard.n1.ui

import android.app.Activity
import androidx.activity.ComponentActivity
import android.app.Application
import android.Manifest
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ralbedor.guard.n1.location.DutyLocationFeed
import com.ralbedor.guard.n1.location.DutyLocationService
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import stubserver.Seed
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.launchMain
import android.os.Looper
import java.io.File
import java.time.OffsetDateTime
import com.ralbedor.guard.n1.time.ChileTime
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
import stubserver.a
import stubserver.d
import stubserver.o
import stubserver.with
import kotlinx.serialization.json.JsonObject
import org.robolectric.Robolectric
import stubserver.s

/** The round, through MainActivity against the server stand-in, signed in and on duty. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class RondaJobsTest {
    /**
     * An empty rule starts no activity of its own; launchMain starts MainActivity, and the rule
     * then finds that activity's Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * One stub server per test instance: prepareDevice points the app at it and stop shuts it
     * down; tests edit its state inside server.locked.
     */
    private val server = StubServer()
    /**
     * A getter, so each read sees the server's current runs rather than a copy taken when the test
     * class was built.
     */
    private val runs get() = server.state.runs.values

    @Before fun start() = prepareDevice(server)

    @After fun stop() {
        // Clears the image path that cameraSees sets, so a later test in this JVM does not scan
        // this test's QR code.
        System.clearProperty("camera.image")
        // The location service may have been started during the test (marksAGpsPointWithTheFix
        // runs it); stopping it keeps it from running into the next test.
        DutyLocationService.stop(ApplicationProvider.getApplicationContext())
        server.stop()
    }

    /**
     * Idles the main looper on every poll, so callbacks and coroutine work posted there run before
     * check is evaluated; waitUntil fails after 20 s.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * Reaches the round page through the nav-mas tab and its mas-ronda entry, so the on-duty shell
     * must already be showing.
     */
    private fun openRound() {
        compose.onNodeWithTag("nav-mas").performClick()
        compose.onNodeWithTag("mas-ronda").performClick()
    }

    /** Clocks in and opens the round page, ready to start. */
    private fun openIdleRound() {
        // After an earlier test in this JVM the location disclosure can come up over the shell.
        runCatching { compose.clockIn() }
        // Clicks the first "Ahora no" once for each match found, querying again each time because
        // a click removes the node; with none shown, nothing is clicked.
        compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().forEach { _ -> compose.onAllNodes(hasText("Ahora no"))[0].performClick() }
        // The nav-mas tab showing means the shell is up, whether or not clockIn above succeeded.
        waitFor { compose.onAllNodes(hasTestTag("nav-mas")).fetchSemanticsNodes().isNotEmpty() }
        // The site's post order blocks the round until it is read (once on this device).
        waitFor { compose.onAllNodes(hasTestTag("consigna-leido")).fetchSemanticsNodes().isNotEmpty() || compose.onAllNodes(hasText("Recibo confirmado")).fetchSemanticsNodes().isNotEmpty() }
        // Clicks consigna-leido only if it is present; when the receipt was already confirmed the
        // list is empty and nothing is clicked.
        compose.onAllNodes(hasTestTag("consigna-leido")).fetchSemanticsNodes().forEach { _ -> compose.onNodeWithTag("consigna-leido").performClick() }
        openRound()
        // The start button stays disabled until the round page is ready, so a click made before it
        // is enabled could be lost.
        waitFor { compose.onAllNodes(hasText("Iniciar ronda") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Iniciar ronda").performClick()
    }

    /** Clocks in, opens the round page and starts the round; the server opens its run. */
    private fun startRound() {
        openIdleRound()
        // Read from the server, so this proves the start request arrived; the header then counts
        // the seeded route's four points, none done.
        waitFor { runs.any { it.s("status") == "in_progress" } }
        compose.waitForText("0 de 4 puntos")
    }

    private fun screenshot(activity: Activity, name: String) = shot(activity.window.decorView, "ronda", name)

    @Test fun startsTheSitesRoundOnTheServer() = launchMain {
        startRound()
        val run = runs.single()
        assertEquals("route-1", run.s("routeId"))
        compose.onNodeWithText("Ronda perimetral").assertIsDisplayed()
    }

    /** With two routes at the site the guard picks one, each shown with its next round's time. */
    @Test fun picksAmongTheSitesRoundsByTheirTimes() {
        // Copies the seeded route under a new id and name, so the site has two routes and the app
        // asks which one to run.
        server.locked { st -> st.routes["route-2"] = st.routes.getValue(Seed.ROUTE_ID).with("id" to "route-2", "name" to "Ronda interior") }
        // The earliest scheduledAt string among the seeded schedules; the row for the seeded route
        // must show it as an HH:mm time from ChileTime.
        val next = server.state.roundSchedules.values.minOf { it.s("scheduledAt")!! }
        launchMain {
            openIdleRound()
            compose.waitForText("¿Qué ronda?")
            // A substring match, so the route name and other text on the row do not affect the
            // check.
            compose.onNodeWithTag("round-pick-${Seed.ROUTE_ID}").assertTextContains(ChileTime.hhmm(OffsetDateTime.parse(next)), substring = true)
            compose.onNodeWithTag("round-pick-route-2").performClick()
            // Picking route-2 must open the server run on that route, not on the seeded one.
            waitFor { runs.any { it.s("routeId") == "route-2" } }
        }
    }

    @Test fun closesTheRoundWithPointsLeftAfterAsking() = launchMain {
        startRound()
        compose.onNodeWithText("Cerrar ronda").performClick()
        // No point is done yet, so closing first asks and names all four as left.
        compose.waitForText("Quedan 4 puntos")
        compose.onNodeWithText("Cerrar igual").performClick()
        // Only after "Cerrar igual" does the server's run become completed; the page then goes
        // back to offering a new round.
        waitFor { runs.single().s("status") == "completed" }
        compose.waitForText("Iniciar ronda")
    }

    @Test fun showsTheRoundsPointsOnTheMapAndEnlargesIt() = launchMain { activity ->
        startRound()
        val map = compose.onNodeWithTag("ronda-mapa").fetchSemanticsNode()
        // The map's state description carries the point count; the same string serves as the
        // failure message.
        assertTrue(map.config[SemanticsProperties.StateDescription], "4 puntos" in map.config[SemanticsProperties.StateDescription])
        screenshot(activity, "ronda-page")
        compose.onNodeWithTag("ronda-mapa").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Achicar mapa")).fetchSemanticsNodes().isNotEmpty() }
        // While enlarged, the map replaces the list of points, so the list's node is gone.
        assertTrue(compose.onAllNodes(hasTestTag("ronda-puntos")).fetchSemanticsNodes().isEmpty())
        screenshot(activity, "ronda-map")
        // The enlarged map fills the page: more than half the window's height.
        val window = activity.window.decorView.height
        // Both heights are in pixels: the node's size from the semantics tree against the decor
        // view's height.
        assertTrue(compose.onNodeWithTag("ronda-mapa").fetchSemanticsNode().size.height > window / 2)
        // Back returns the page with its points; "Achicar mapa" does too.
        activity.runOnUiThread { (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        waitFor { compose.onAllNodes(hasTestTag("ronda-puntos")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("ronda-mapa").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Achicar mapa")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Achicar mapa")).performClick()
        waitFor { compose.onAllNodes(hasTestTag("ronda-puntos")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Sorted by checkpointId, so events[0] and events[1] keep a fixed order whatever the server
     * map's order is.
     */
    private val events get() = server.state.checkpointEvents.values.sortedBy { it.s("checkpointId") }

    /** A tag with [hexId] tapped while MainActivity is open: the system hands it to onNewIntent. */
    private fun tapNfc(activity: Activity, hexId: String) {
        // Turns the hex id into bytes two characters at a time, e.g. "04A1" becomes 0x04, 0xA1.
        val id = hexId.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Tag has no public constructor; its createMockTag factory is called by reflection with
        // the id, no tech lists, no extras and 0L as its last argument.
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.javaPrimitiveType)
            .invoke(null, id, IntArray(0), arrayOf<Bundle>(), 0L) as Tag
        // The id goes in both EXTRA_TAG, inside the Tag, and EXTRA_ID, so the app can read it from
        // either one.
        val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id)
        // Saved because the activity's intent may change inside onNewIntent.
        val started = activity.intent
        // onNewIntent is protected, so it is opened and invoked reflectively, as the system would
        // deliver a tag to a running activity.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(activity, intent)
        // The scenario knows its activity by the intent that started it; without it closing never ends.
        activity.intent = started
    }

    /**
     * Checkpoint events wait in the app's outbox; this pushes them to the server now, so the event
     * assertions that follow can see them.
     */
    private fun flush(activity: Activity) = (activity as MainActivity).vm.flushOutbox()

    @Test fun nfcTapsRecordTheTagsPointsAndTheChecklistAnswersWithAPhoto() = launchMain { activity ->
        cameraSees("foto del punto")
        startRound()
        tapNfc(activity, Seed.checkpointNfc(1))
        compose.waitForText("1 de 4 puntos")
        // The point's toast names it.
        compose.onNode(hasTestTag("confirm-toast") and hasText("Acceso principal", substring = true)).assertExists()
        // Point 2 carries a checklist with a required item, so it is not marked at once the way
        // point 1 is.
        tapNfc(activity, Seed.checkpointNfc(2))
        compose.waitForText("Bombas sin fugas")
        waitFor { compose.onAllNodes(hasText("Foto (opcional)") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Pressed through its semantics action because the form can sit below the round's header.
        compose.onNodeWithText("Foto (opcional)").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { compose.onAllNodes(hasTestTag("capture-shutter") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("capture-shutter").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { compose.onAllNodes(hasTestTag("checkpoint-photo-ready")).fetchSemanticsNodes().isNotEmpty() }
        screenshot(activity, "ronda-checklist")
        // The form can sit below the fold under the round's header: its controls are pressed through their actions.
        compose.onNodeWithText("Confirmar").performSemanticsAction(SemanticsActions.OnClick)
        // The first confirm, with the required item unticked, is refused and names that item;
        // ticking it lets the second confirm count the point.
        compose.waitForText("Faltan ítems requeridos: Bombas sin fugas")
        compose.onNodeWithText("Bombas sin fugas *").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Confirmar").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("2 de 4 puntos")
        flush(activity)
        waitFor { events.size == 2 }
        assertEquals(listOf(Seed.checkpointNfc(1), Seed.checkpointNfc(2)), events.map { it.s("nfcUid") })
        // The ticked required item reaches the server as the answer pump-ok with checked true.
        assertEquals("true", events[1].o("answers")?.o("pump-ok")?.s("checked"))
        // The optional photo is uploaded apart from the event, so the test waits separately for
        // some media to be stored.
        waitFor { server.state.media.values.any { it.s("status") == "stored" } }
    }

    /** The camera stand-in sees the QR code of [payload]. */
    private fun cameraSees(payload: String) {
        // Builds a 360 by 360 QR matrix; each set module is painted black (0) and every other
        // pixel white (0xFFFFFF).
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 360, 360)
        val image = BufferedImage(360, 360, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 360) for (y in 0 until 360) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        // The file is removed only when the JVM exits; stop clears just the property that points
        // to it.
        val file = File.createTempFile("qr-code", ".png").also { ImageIO.write(image, "png", it); it.deleteOnExit() }
        System.setProperty("camera.image", file.path)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test fun theCameraReadsThePointsQrCode() = launchMain { activity ->
        cameraSees(Seed.checkpointQr(1))
        startRound()
        compose.onNodeWithText("Tomar foto").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("1 de 4 puntos")
        flush(activity)
        waitFor { events.size == 1 }
        assertEquals(Seed.checkpointQr(1), events.single().s("qrPayload"))
    }

    @Test fun aNewLaunchResumesTheRoundInProgress() {
        // The first launch starts the round; the second launch is a new activity against the same
        // server state.
        launchMain { startRound() }
        launchMain {
            // No clock-in here: the second launch is expected to find the session and the round
            // already open.
            waitFor { compose.onAllNodes(hasTestTag("nav-mas")).fetchSemanticsNodes().isNotEmpty() }
            openRound()
            compose.waitForText("0 de 4 puntos")
        }
        // Exactly one run on the server means the second launch resumed the round instead of
        // opening another.
        assertEquals(1, runs.size)
    }

    /**
     * A point skipped with its reason (required) reaches the server as skipped. A dialog with a text field never
     * gets idle under a width or height qualifier (Robolectric issue 8460), so this runs at the default size.
     */
    @Config(qualifiers = "xhdpi")
    @Test fun skipsAPointWithAReason() = launchMain { activity ->
        startRound()
        compose.onNodeWithText("No pude").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("¿Por qué no pudiste?")
        // With the reason still blank, the send button is disabled; a reason is required.
        compose.onNodeWithTag("reason-send").assertIsNotEnabled()
        compose.onNodeWithTag("reason-text").performTextInput("Portón con candado")
        compose.onNodeWithTag("reason-send").performClick()
        compose.waitForText("1 de 4 puntos")
        flush(activity)
        waitFor { events.size == 1 }
        assertEquals("Portón con candado", events.single().s("reason"))
        // A skipped point is sent with outcome skipped and carries the reason as typed.
        assertEquals("skipped", events.single().s("outcome"))
        // The drain is over and the dock takes the next point.
        waitFor { compose.onAllNodes(hasText("No pude") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A point confirmed by GPS is marked with the fix the location service gives where the guard stands. */
    @Test fun marksAGpsPointWithTheFix() {
        server.locked { st ->
            val route = st.routes.getValue(Seed.ROUTE_ID)
            // Only checkpoint cp-1 gets confirmMode gps; every other checkpoint is kept unchanged.
            st.routes[Seed.ROUTE_ID] = route.with("checkpoints" to route.a("checkpoints")!!.map { cp -> (cp as JsonObject).let { if (it.s("id") == "cp-1") it.with("confirmMode" to "gps") else it } })
        }
        launchMain { activity ->
            startRound()
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Drains every service start Robolectric recorded and keeps the last one for
            // DutyLocationService; last throws if there was none.
            val start = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == DutyLocationService::class.java.name }
            // Robolectric only records the start, so the service is built from that intent and its
            // create and startCommand are run by hand.
            Robolectric.buildService(DutyLocationService::class.java, start).create().startCommand(0, 1)
            // A fix 0.0002 degrees north and 0.0002 degrees west of the seeded site's position.
            simulateFix(Seed.SITE_LAT + 0.0002, Seed.SITE_LNG - 0.0002)
            // Marking waits until the feed holds a fix, since a GPS point is confirmed from the
            // latest fix.
            waitFor { DutyLocationFeed.latest.value != null }
            compose.onNodeWithText("Marcar").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("1 de 4 puntos")
            flush(activity)
            waitFor { events.size == 1 }
            assertEquals("ok", events.single().s("outcome"))
            assertEquals(0.0, events.single().d("distanceM")!!, 1.0)
        }
    }
}
