package com.ralbedor.guard.n1.ui

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.workDataOf
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.threads.StubSession
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import stubserver.b
import stubserver.obj
import stubserver.s
import stubserver.with

/** The shell's session and duty jobs through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ShellJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() = prepareDevice(server)

    @After fun stop() = server.stop()

    private fun waitFor(check: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun dismissDisclosure() =
        compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().forEach { _ -> compose.onAllNodes(hasText("Ahora no"))[0].performClick() }

    private fun screenshot(activity: Activity, name: String) = shot(activity.window.decorView, "shell", name)

    /** Off duty: the sheet scrolls, so "Cerrar sesión" under the shift list is reachable; it signs out at once. */
    @Test fun signOutFromSettingsReturnsToSignIn() = launchMain { activity ->
        compose.signIn()
        dismissDisclosure()
        compose.onAllNodes(hasContentDescription("Ajustes") and hasClickAction())[0].performClick()
        compose.waitForText("Mis turnos")
        compose.waitForIdle()
        compose.onNode(hasText("Cerrar sesión") and hasClickAction()).performScrollTo().performClick()
        compose.waitForText("Inicia sesión")
        assertTrue(server.locked { it.tokens.isEmpty() })
        // The stored profile and token are gone with it.
        val store = GuardCredentialStore.get(activity)
        assertNull(store.profile.value)
        assertTrue(store.accessToken().isBlank())
    }

    /** The server drops the token; the next call's 401 signs the app out. */
    @Test fun revokedTokenReturnsToSignIn() = launchMain {
        compose.signIn()
        dismissDisclosure()
        server.locked { it.tokens.clear() }
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); shown("Inicia sesión") }
    }

    /** Refused far from the site, the guard asks for an override; once Central approves it the app's check reads it. */
    @Test fun overrideAskedFarFromTheSiteIsApproved() = launchMain { activity ->
        server.autoApproveOverrides = false
        compose.clockIn(StubServer.SEED_SITE_LAT + 0.05, StubServer.SEED_SITE_LNG, waitShell = false)
        compose.waitForText("Necesitas autorización del supervisor")
        compose.onNodeWithTag("override-motivo").performTextInput("El GPS marca lejos en la portería")
        compose.waitForIdle()
        screenshot(activity, "shell-override")
        compose.onNodeWithText("Pedir autorización").performClick()
        waitFor { server.locked { st -> st.overrideRequests.values.any { it.s("status") == "pending" } } }
        val request = server.locked { it.overrideRequests.values.single() }
        assertEquals("El GPS marca lejos en la portería", request.s("reason"))
        compose.waitForText("Esperando al supervisor")
        server.decideOverride(request.s("id")!!, approve = true, note = "autorizado")
        // The auto-check polls every 15 s.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); shown("El supervisor autorizó tu entrada") }
    }

    /** Asking early: before the shift's window "Pedir permiso" sends the clock-in, whose refusal becomes an override request. */
    @Test fun earlyAskBeforeTheWindowIsApproved() = launchMain {
        server.autoApproveOverrides = false
        server.locked { st -> st.shifts[StubServer.SEED_SHIFT_ID] = st.shifts.getValue(StubServer.SEED_SHIFT_ID).with("clockInOpensAt" to st.now().plusSeconds(3600).toString()) }
        compose.signIn("Pedir permiso")
        simulateFix(StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG)
        dismissDisclosure()
        waitFor { compose.onAllNodes(hasText("Pedir permiso") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Pedir permiso").performClick()
        compose.waitForText("Necesitas autorización del supervisor")
        compose.onNodeWithTag("override-motivo").performTextInput("Relevo temprano pedido por Central")
        compose.onNodeWithText("Pedir autorización").performClick()
        val request = waitForServer { server.locked { st -> st.overrideRequests.values.singleOrNull() } }
        assertEquals("outside_clock_in_window", request.s("problem"))
        server.decideOverride(request.s("id")!!, approve = true, note = "autorizado")
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); shown("El supervisor autorizó tu entrada") }
    }

    /**
     * On duty, "Terminar turno" fills the handover note with the assistant's draft, which the server
     * writes from the session; the note is filed in the session's logbook before the clock-out, the session
     * closes and its DAR, which counts the note, shows.
     */
    @Test fun clockOutFilesTheAssistantsNoteAndShowsTheDar() = launchMain { activity ->
        compose.clockIn()
        dismissDisclosure()
        val session = server.locked { it.sessions.values.single() }
        val sessionId = session.s("id")!!
        // Central logged an incident in this session: the DAR shown counts it.
        server.locked { it.incidents["inc-j8"] = obj("id" to "inc-j8", "dutySessionId" to sessionId, "kind" to "incident") }
        compose.onNodeWithTag("nav-mas").performClick()
        waitFor { compose.onAllNodes(hasTestTag("mas-terminar-turno") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("mas-terminar-turno").performClick()
        compose.waitForText("Del asistente")
        compose.onNode(hasText("Sí, terminar") and hasClickAction()).performClick()
        compose.waitForText("Turno cerrado")
        waitFor { server.locked { it.sessions.getValue(sessionId).b("active") } == false }
        val entry = waitForServer { server.locked { st -> st.logbook.values.singleOrNull { it.s("dutySessionId") == sessionId } } }
        assertTrue(entry.s("body")!!.contains("desde ${session.s("clockInAt")}"))
        val events = server.locked { st -> st.dutyEvents.filter { it.s("sessionId") == sessionId }.map { it.s("type") } }
        assertTrue(events.toString(), events.indexOf("logbook") in 0 until events.indexOf("clock_out"))
        waitFor { compose.onAllNodes(hasContentDescription("1 incidente")).fetchSemanticsNodes().isNotEmpty() }
        waitFor { compose.onAllNodes(hasContentDescription("1 novedad")).fetchSemanticsNodes().isNotEmpty() }
        // "Listo" (enabled once the clock-out's reply is in) leaves the summary for the off-duty screen.
        waitFor { compose.onAllNodes(hasText("Listo") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        screenshot(activity, "shell-dar")
        compose.onNodeWithText("Listo").performClick()
        compose.waitForText("Fuera de servicio")
    }

    /** On duty the location service queues each GPS fix, and the outbox sends it to the session's positions. */
    @Test fun onDutyFixReachesTheServer() = launchMain {
        compose.clockIn()
        dismissDisclosure()
        val sessionId = server.locked { it.sessions.values.single().s("id")!! }
        // Robolectric records the service start; the service runs as the system would run it.
        val start = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == DutyLocationService::class.java.name }
        Robolectric.buildService(DutyLocationService::class.java, start).create().startCommand(0, 1)
        simulateFix(StubServer.SEED_SITE_LAT + 0.0003, StubServer.SEED_SITE_LNG)
        shadowOf(Looper.getMainLooper()).idle()
        waitFor {
            runBlocking { OutboxFlushWorker(app, StubSession.params(workDataOf("apiBase" to server.baseUrl))).doWork() }
            server.locked { it.positions[sessionId].orEmpty().isNotEmpty() }
        }
    }
}
