package com.ralbedor.guard.n1.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.launchMain
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import stubserver.Seed
import stubserver.StubServer
import stubserver.b
import stubserver.o
import stubserver.obj
import stubserver.s
import stubserver.with

/** The face check through MainActivity against the server stand-in: the face the camera sees at clock-in, judged by the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() {
        prepareDevice(server)
        server.locked { st -> st.accounts[Seed.GUARD_ID] = st.accounts.getValue(Seed.GUARD_ID).with("facePolicy" to obj("capture" to "aligned_crop", "secondLook" to false)) }
    }

    @After fun stop() {
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
        server.stop()
    }

    /** A first clock-in with a face that blinks and turns enrols it; the next shift's clock-in is checked against it and let in. */
    @Test fun aFirstClockInEnrolsTheFaceAndTheNextIsCheckedAgainstIt() = launchMain {
        camera(face(), face(eyes = EYES_SHUT), face(), face(turn = 44), face(), face(turn = -45))
        compose.clockIn(waitShell = false)
        tapWhenShown("face-consent-accept")
        compose.waitUntil(60_000) { compose.onAllNodes(hasTestTag("nav-mas")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("active", server.locked { it.account(Seed.GUARD_ID).o("face")?.s("status") })

        // The next shift is assigned during this one; the app reads it at clock-out.
        server.locked { st -> st.shifts["shift-again"] = st.shifts.getValue(Seed.SHIFT_NOW_ID).with("id" to "shift-again") }
        compose.onNodeWithTag("nav-mas").performSemanticsAction(SemanticsActions.OnClick)
        tapWhenShown("mas-terminar-turno")
        compose.waitForText("Del asistente")
        compose.onNode(hasText("Sí, terminar") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // The day's summary shows; closed, the next shift waits.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Listo") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Listo"))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Empezar turno")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Empezar turno"))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(60_000) { compose.onAllNodes(hasTestTag("nav-mas")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(true, server.locked { st -> st.sessions.values.any { it.s("shiftId") == "shift-again" } })
    }

    /** With no face before the camera the check times out; asked with a reason, a supervisor's approval lets the clock-in through. */
    @Test fun noFaceIsAskedPastThroughASupervisor() = launchMain {
        server.autoApproveOverrides = false
        camera(BufferedImage(480, 240, BufferedImage.TYPE_INT_RGB).apply { paint(0, 0, 480, 240, BACKGROUND) })
        compose.clockIn(waitShell = false)
        tapWhenShown("face-consent-accept")
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("face-camera")).fetchSemanticsNodes().isNotEmpty() }
        // The check's 20 s pass on the device's clock, a second at a time while frames keep coming.
        repeat(21) { ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); Thread.sleep(300) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("override-motivo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("override-motivo").performTextInput("La cámara no me reconoce")
        compose.onAllNodes(hasText("Pedir autorización"))[0].performSemanticsAction(SemanticsActions.OnClick)
        val request = waitForServer { server.locked { st -> st.overrideRequests.values.singleOrNull { it.s("status") == "pending" } } }
        assertEquals("face", request.s("kind"))
        server.decideOverride(request.s("id")!!, approve = true, note = "autorizado")
        // The app checks the decision by itself every 15 s.
        compose.waitUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            compose.onAllNodes(hasText("Puedes entrar sin verificar el rostro", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // The device's clock moved on with the checks: the GPS gives a fresh fix for the clock-in.
        simulateFix(StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG)
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Empezar turno") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Empezar turno") and isEnabled())[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(60_000) { compose.onAllNodes(hasTestTag("nav-mas")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(true, server.locked { st -> st.sessions.values.single().b("overrideUsed") })
    }

    private fun tapWhenShown(tag: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The camera sees [frames] in turn. */
    private fun camera(vararg frames: BufferedImage) {
        val files = frames.mapIndexed { i, img -> File.createTempFile("face$i", ".png").apply { deleteOnExit(); ImageIO.write(img, "png", this) } }
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, files.joinToString(File.pathSeparator) { it.path })
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    private companion object {
        const val BACKGROUND = 0x3c5a8c
        const val SKIN = 0xe0ac8c
        const val EYES_OPEN = 0x141414
        const val EYES_SHUT = 0xc89478

        /**
         * A face as the MediaPipe stand-in finds one: a skin-coloured patch (x 120–359, y 20–219
         * of a 480×240 frame) with two dark upright eyes and a mouth, all under a fine grain (the
         * texture the liveness stand-in scores). Eyes [turn] pixels off the patch's centre turn
         * the head half a degree a pixel.
         */
        fun face(eyes: Int = EYES_OPEN, turn: Int = 0) = BufferedImage(480, 240, BufferedImage.TYPE_INT_RGB).apply {
            paint(0, 0, 480, 240, BACKGROUND)
            paint(120, 20, 360, 220, SKIN)
            for (x in listOf(190 + turn, 290 + turn)) paint(x - 1, 70, x + 2, 110, eyes)
            paint(200, 170, 280, 173, 0x502828)
            val grain = Random(7)
            for (y in 0 until height) for (x in 0 until width) {
                val d = grain.nextInt(-20, 21)
                val p = getRGB(x, y)
                setRGB(x, y, listOf(16, 8, 0).fold(0) { rgb, s -> rgb or (((p shr s and 0xff) + d).coerceIn(0, 255) shl s) })
            }
        }

        fun BufferedImage.paint(x0: Int, y0: Int, x1: Int, y1: Int, rgb: Int) {
            for (y in y0 until y1) for (x in x0 until x1) setRGB(x, y, rgb)
        }
    }
}
