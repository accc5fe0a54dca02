package com.ralbedor.guard.n1.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.calls.CallActivity
import com.ralbedor.guard.n1.calls.CallController
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.push.GuardMessagingService
import com.google.firebase.messaging.RemoteMessage
import android.app.Activity
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.concurrent.thread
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
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubserver.StubServer
import stubserver.obj
import stubserver.s

/** The messages and calls jobs through MainActivity against the server stand-in, signed in and on duty. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MensajesJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        prepareDevice(server)
        // The phone is online: the assistant opens only with a validated network.
        goOnline()
    }

    @After fun stop() = server.stop()

    private fun centralMessages(): List<JsonObject> =
        server.locked { st -> st.messages.values.filter { it.s("threadId") == "thr-guard-grd-1" } }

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
        waitServer { centralMessages().any { it.s("body") == text } }
    }

    /** A text sent in Central's thread lands on the server; a reaction picked from its actions, then its edit, are on the server's message. */
    @Test fun reactionOnAMessageReachesTheServer() = launchMain {
        openCentral()
        send("Portón cerrado")
        // The server can hold the message before the thread shows it as one bubble.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Portón cerrado")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Portón cerrado")).performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("react-👍")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("react-👍").performClick()
        waitServer { centralMessages().single()["reactionsBy"]?.jsonObject?.s("grd-1") == "👍" }
        compose.onNode(hasText("Portón cerrado")).performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithTag("message-edit").performClick()
        compose.onNodeWithTag("thread-input").performTextReplacement("Portón cerrado con llave")
        compose.onNodeWithTag("thread-send").performClick()
        waitServer { centralMessages().single().s("body") == "Portón cerrado con llave" }
    }

    /** The screen of [activity] as drawn, to /tmp/mensajes-shots/[name].png, for a look. */
    private fun shot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        shot(activity.window.decorView, "mensajes", name)
    }

    private fun guardReadSeq(threadId: String): Long? =
        server.locked { st -> st.threads[threadId]?.get("guard")?.jsonObject?.get("readSeq")?.jsonPrimitive?.long }

    private fun shown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /** The messages page lists the server's threads (Central's, read when shown, and the units'); a unit's thread opened shows its message and is marked read on the server. */
    @Test fun threadsAreListedAndAnOpenedThreadIsMarkedRead() = launchMain { activity ->
        server.peerMessage("guard", "me", "Ronda extra a las 22:00")
        server.peerMessage("unit", StubServer.SEED_UNIT_ID, "Llega una visita al 101")
        openCentral()
        compose.waitForText("Ronda extra a las 22:00")
        waitServer { guardReadSeq("thr-guard-grd-1") == 1L }
        compose.onAllNodes(hasContentDescription("Volver"))[0].performClick()
        compose.onNodeWithTag("chat-deptos").performClick()
        waitServer { shown("chat-unit:${StubServer.SEED_UNIT_ID}") }
        shot(activity, "lista-de-hilos")
        compose.onNodeWithTag("chat-unit:${StubServer.SEED_UNIT_ID}").performClick()
        compose.waitForText("Llega una visita al 101")
        waitServer { guardReadSeq("thr-unit-${StubServer.SEED_UNIT_ID}") == 1L }
    }

    /** Central's call, pushed as FCM does, rings with a notification that opens the call screen; answered, it connects once Central's offer and candidate come through the server. */
    @Test fun incomingCallRingsOnTheCallScreenAndAnsweredConnects() = launchMain {
        clockIn()
        val callId = server.peerCall().s("id")!!
        val service = Robolectric.setupService(GuardMessagingService::class.java)
        // FCM delivers on a worker thread of its own.
        val delivery = thread { service.onMessageReceived(RemoteMessage.Builder("guard@push")
            .setData(mapOf("type" to "call_incoming", "callId" to callId, "mode" to "voice")).build()) }
        waitServer { !delivery.isAlive }
        val ringing = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.category == Notification.CATEGORY_CALL }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val call = Robolectric.buildActivity(CallActivity::class.java, shadowOf(ringing.fullScreenIntent).savedIntent).setup()
        compose.onNodeWithTag("call-answer").performClick()
        waitServer { server.locked { it.calls.getValue(callId).s("state") } == "active" }
        // Central (no WebRTC here) sends an offer and one candidate of its own.
        server.peerSignal(callId, "offer", obj("type" to "offer", "sdp" to "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n"))
        server.peerSignal(callId, "ice", obj("candidate" to "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host", "sdpMid" to "0", "sdpMLineIndex" to 0))
        waitServer { compose.onAllNodes(hasTestTag("call-status") and hasText("0:0", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(true, server.locked { st -> st.callSignals.any { it.s("callId") == callId && it.s("signal") == "answer" } })
        compose.onNodeWithTag("call-hangup").performClick()
        waitServer { server.locked { it.calls.getValue(callId).s("state") } == "ended" }
        CallController.dismiss(call.get())
        call.destroy()
    }

    /** Calling Central with the microphone refused ends at once and says why. */
    @Test fun aCallWithTheMicrophoneRefusedSaysSo() {
        val call = Robolectric.buildActivity(CallActivity::class.java, Intent(app, CallActivity::class.java).setAction(CallActivity.ACTION_CALL)).setup()
        val asked = shadowOf(call.get()).lastRequestedPermission
        call.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitServer { compose.onAllNodes(hasTestTag("call-status") and hasText("Sin micrófono")).fetchSemanticsNodes().isNotEmpty() }
        CallController.dismiss(call.get())
        call.destroy()
    }

    /** "Llamar" in Central's thread opens the call screen, which calls Central on the server; "Colgar" ends the call there. */
    @Test fun callButtonCallsCentralThroughTheServer() = launchMain { activity ->
        openCentral()
        compose.onNodeWithTag("thread-call").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CallActivity::class.java.name to CallActivity.ACTION_CALL, intent.component?.className to intent.action)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val call = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        fun calls() = server.locked { st -> st.calls.values.map { it["state"]?.jsonPrimitive?.content } }
        waitServer { server.locked { st -> st.callSignals.any { it.s("signal") == "offer" } } }
        assertEquals(listOf("ringing"), calls())
        shot(call.get(), "llamada")
        compose.onNodeWithTag("call-hangup").performClick()
        waitServer { calls() == listOf("ended") }
        CallController.dismiss(call.get())
        call.destroy()
    }
}
