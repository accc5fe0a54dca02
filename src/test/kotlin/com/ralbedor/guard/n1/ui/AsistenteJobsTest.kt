/*
 * Runs the assistant and dictation flows through MainActivity with a Compose test rule under
 * Robolectric. prepareDevice sets up the StubServer and the device is brought online. Each test
 * first clocks in, putting off the location disclosure, then navigates by test tag. waitFor
 * advances the main looper 200 ms at a time while Compose polls the condition, for up to 30 s. The
 * first test follows an assistant draft into the server's logbook. The second feeds results to the
 * shadow speech recognizer and checks the message field. shot saves every window to a PNG.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.launchMain
import java.io.File
import java.time.Duration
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubserver.StubServer
import stubserver.s

/** The assistant's jobs through MainActivity against the server stand-in, signed in and on duty. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AsistenteJobsTest {
    /**
     * The empty rule launches no activity by itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        prepareDevice(server)
        // The phone is online: the assistant opens only with a validated network.
        goOnline()
    }

    @After fun stop() = server.stop()

    /** Waits for [done], running the main looper's work and clock (the assistant polls every 1.5 s) meanwhile. */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(30_000) {
        // Each poll moves the looper clock 200 ms, so the assistant's 1.5 s poll comes due after
        // about eight polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        done()
    }

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches, so this check can be polled
     * without failing.
     */
    private fun shown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /** Clocks in; the location disclosure, which may already show over the sign-in screen, is put off first. */
    private fun clockIn() {
        compose.waitForIdle()
        // The nodes are fetched again for every click, because a click changes the tree; nothing
        // is clicked if the disclosure is not showing.
        compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().forEach { _ -> compose.onAllNodes(hasText("Ahora no"))[0].performClick() }
        compose.clockIn()
    }

    /** Every window of the app (the activity and its sheets) drawn in place, to /tmp/asistente-shots/[name].png. */
    @Suppress("UNCHECKED_CAST")
    private fun shot(name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        // WindowManagerGlobal is reached by reflection to list every root view, including sheets
        // that live in their own windows.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val roots = global.getMethod("getWindowViews").invoke(global.getMethod("getInstance").invoke(null)) as List<View>
        // The first root's size sets the bitmap size, and each root is drawn at its screen
        // position.
        val base = roots.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { v ->
            val at = IntArray(2).also(v::getLocationOnScreen)
            // save and restore around each translate keep one window's offset from carrying over
            // to the next.
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        // The quality value 100 has no effect on PNG, which is lossless.
        File("/tmp/asistente-shots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** From "Más" the assistant's quick action goes to the server, comes back with a draft, and the guard's confirm writes it to the logbook. */
    @Test fun assistantDraftIsConfirmedOnTheServer() = launchMain {
        clockIn()
        compose.onNodeWithTag("nav-mas").performClick()
        waitFor { shown("inicio-asistente") }
        compose.onNodeWithTag("inicio-asistente").performClick()
        waitFor { shown("asistente-draft_logbook") }
        shot("hoja-asistente")
        compose.onNodeWithTag("asistente-draft_logbook").performClick()
        compose.onNodeWithTag("asistente-nota").performTextInput("revisé el portón norte")
        compose.onNodeWithText("Redactar").performClick()
        waitFor { shown("asistente-borrador") }
        // The draft that comes back must end with the guard's note followed by a full stop.
        assertTrue(compose.onNodeWithTag("asistente-borrador").fetchSemanticsNode().config[SemanticsProperties.EditableText].text.endsWith("revisé el portón norte."))
        compose.onNodeWithTag("asistente-borrador").performTextClearance()
        compose.onNodeWithTag("asistente-borrador").performTextInput("Portón norte revisado, sin novedad.")
        compose.onNodeWithText("Guardar en el libro").performClick()
        // server.locked reads the server state under its lock; confirming is done once any
        // proposal has the applied status.
        waitFor { server.locked { st -> st.proposals.values.any { it.s("status") == "applied" } } }
        // single requires exactly one logbook entry with the guard's edited text, not the draft.
        val entry = server.locked { st -> st.logbook.values.single { it.s("body") == "Portón norte revisado, sin novedad." } }
        assertEquals(StubServer.SEED_SITE_ID, entry.s("siteId"))
        waitFor { compose.onAllNodes(hasText("Guardado en el libro.")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The microphone in Central's message field hands what the recogniser heard to the field. */
    @Test fun dictationFillsTheMessageField() = launchMain {
        // On-device recognition is reported as available and the microphone permission is granted
        // before the mic is tapped.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        clockIn()
        compose.onNodeWithTag("nav-mas").performClick()
        compose.onNodeWithTag("mas-mensajes").performClick()
        waitFor { shown("thread-mic") }
        compose.onNodeWithTag("thread-mic").performClick()
        val recognizer: ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The support result reports es-CL as installed. Idling lets the screen act on it, which
        // may create a new recognizer, so the latest one is fetched again.
        recognizer.triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("es-CL")).build())
        shadowOf(Looper.getMainLooper()).idle()
        val latest: ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The first result fills the field. The second tap and an empty result must leave it as it
        // is. The expected text starts with a capital letter, although the recognizer heard lower
        // case.
        latest.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("portón norte cerrado")) })
        compose.onNodeWithTag("thread-mic").performClick()
        latest.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("")) })
        waitFor {
            compose.onAllNodes(hasTestTag("thread-input")).fetchSemanticsNodes()
                .any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Portón norte cerrado" }
        }
    }
}
