package com.ralbedor.guard.n1.ui

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.calls.CallActivity
import com.ralbedor.guard.n1.calls.CallController
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.outbox.GuardDatabase
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubserver.StubServer

/** J45 and J46 through MainActivity against the server stand-in, signed in and on duty. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MensajesJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        // Each test starts with its own database, as a fresh install would.
        GuardDatabase.instance = null
        prepareDevice(server)
        // The phone is online: the assistant opens only with a validated network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @After fun stop() = server.stop()

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    private fun centralMessages(): List<JsonObject> =
        server.locked { st -> st.messages.values.filter { it.str("threadId") == "thr-guard-grd-1" } }

    /** Waits for [done], running the main looper's posted work (the app's coroutines) meanwhile. */
    private fun waitServer(done: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    /** Clocks in; the location disclosure, which may already show over the sign-in screen, is put off first. */
    private fun clockIn() {
        compose.waitForIdle()
        compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().forEach { _ -> compose.onAllNodes(hasText("Ahora no"))[0].performClick() }
        compose.clockIn()
    }

    /** Clocks in and opens "Más" → "Mensajes", which shows Central's thread. */
    private fun openCentral() {
        clockIn()
        compose.onNodeWithTag("nav-mas").performClick()
        compose.onNodeWithTag("mas-mensajes").performClick()
        waitServer { compose.onAllNodes(hasTestTag("thread-input")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun send(text: String) {
        compose.onNodeWithTag("thread-input").performTextInput(text)
        compose.onNodeWithTag("thread-send").performClick()
        waitServer { centralMessages().any { it.str("body") == text } }
    }

    /** J45 and J46: a text sent in Central's thread lands on the server, and a reaction picked from a message's actions is on the server's message. */
    @Test fun reactionOnAMessageReachesTheServer() = launchMain {
        openCentral()
        send("Portón cerrado")
        compose.onNode(hasText("Portón cerrado")).performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("react-👍")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("react-👍").performClick()
        waitServer { centralMessages().single()["reactionsBy"]?.jsonObject?.str("grd-1") == "👍" }
    }
}
