package com.ralbedor.guard.n1.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.ralbedor.guard.n1.launchMain
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog
import stubserver.Seed
import stubserver.StubServer
import stubserver.s
import stubserver.with

/** The "Más" pages, through MainActivity against the server stand-in, on duty. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MasJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val st get() = server.state

    @Before fun start() = prepareDevice(server)

    @After fun stop() = server.stop()

    private fun waitFor(check: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); server.locked { check() } }

    private fun ComposeTestRule.open(tag: String) = onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    /** Clicks the node [matcher] finds once it is enabled (the app is not busy). */
    private fun clickEnabled(matcher: SemanticsMatcher) {
        compose.waitUntil(20_000) { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher and isEnabled())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun openMas(entry: String) {
        compose.open("nav-mas")
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(entry)).fetchSemanticsNodes().isNotEmpty() }
        compose.open(entry)
    }

    /** The screen as drawn (or the sheet's own window, [root]) to /tmp/mas-shots/[name].png, for a look. */
    private fun shot(activity: Activity, name: String, root: View = activity.window.decorView) {
        shadowOf(Looper.getMainLooper()).idle()
        shot(root, "mas", name)
    }

    /** The open sheet's own window. */
    private fun sheet(activity: Activity): View = ShadowDialog.getLatestDialog()?.window?.decorView ?: activity.window.decorView

    @Test fun thePostOrderShowsAndItsAckReachesTheServer() = launchMain { activity ->
        compose.clockIn()
        compose.waitForText("Consignas de portería")
        compose.waitForText("Registrar toda visita")
        shot(activity, "consigna")
        clickEnabled(hasTestTag("consigna-leido"))
        waitFor { st.postOrderAcks.any { it.s("orderId") == Seed.POST_ORDER_ID && it.s("guardId") == Seed.GUARD_ID } }
    }

    @Test fun avisosListsTheSitesNoticesFromTheServer() = launchMain { activity ->
        compose.clockIn()
        openMas("mas-avisos")
        compose.waitForText("Corte de agua")
        compose.waitForText("no habrá agua")
        shot(activity, "avisos")
    }

    @Test fun theTasksPageListsTheShiftsTasksAndCompletesOne() = launchMain { activity ->
        compose.clockIn()
        // The tasks are read again every 15 s while the screen shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        openMas("mas-tareas")
        compose.waitForText("Revisar extintores")
        compose.waitForText("Lectura de medidores")
        shot(activity, "tareas", sheet(activity))
        clickEnabled(hasTestTag("tarea-completar-0"))
        waitFor { st.tasks.values.any { it.s("title") == "Revisar extintores" && it.s("status") == "completed" } }
    }

    @Test fun aDispatchFromCentralShowsAndItsStepReachesTheServer() = launchMain { activity ->
        // A dispatch just sent by central: the card offers to confirm it was received.
        server.locked { it.dispatches[Seed.DISPATCH_ID] = it.dispatches.getValue(Seed.DISPATCH_ID).with("status" to "sent") }
        compose.clockIn()
        openMas("mas-tareas")
        compose.waitForText("Alarma en estacionamiento -1")
        shot(activity, "despachos", sheet(activity))
        clickEnabled(hasText("Confirmar recibido en el teléfono"))
        waitFor { st.dispatches.getValue(Seed.DISPATCH_ID).s("status") == "phone_received" }
        compose.waitForText("Recibido en el teléfono")
        // Handing it back ("No puedo hacerla", confirmed) cancels it on the server.
        clickEnabled(hasText("No puedo hacerla"))
        clickEnabled(hasText("Sí, devolverla"))
        waitFor { st.dispatches.getValue(Seed.DISPATCH_ID).s("status") == "cancelled" }
    }

    @Test fun theRoundsHelpListsItsVideoAndOpensIt() = launchMain { activity ->
        compose.clockIn()
        openMas("mas-ronda")
        // The help arrives once the sheet shows, as over a network (the stand-in answers at once).
        server.locked {
            clickEnabled(hasContentDescription("¿Cómo hago una ronda?"))
            compose.waitForText("Cargando ayuda")
        }
        compose.waitForText("¿Cómo inicio una ronda?")
        compose.waitForText("Ver video (0:45)")
        shot(activity, "ayuda", sheet(activity))
        clickEnabled(hasText("Ver video (0:45)"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(server.baseUrl + "/v1/ayuda/ronda-iniciar/video", opened.dataString)
        // The browser holds no token, and gets the video.
        assertEquals("video/x-msvideo", (java.net.URL(opened.dataString).openConnection() as java.net.HttpURLConnection).contentType)
    }

    @Test fun porEnviarListsWorkQueuedOfflineAndSendsItByHand() = launchMain { activity ->
        compose.clockIn()
        compose.open("nav-libro")
        compose.waitForText("Nueva novedad")
        val port = server.port
        server.stop()
        compose.onNodeWithTag("report-text").performTextInput("Portón norte sin candado")
        compose.open("report-send")
        openMas("mas-por-enviar")
        // The queued note itself is listed, not only a count of its kind.
        compose.waitForText("Novedad: Portón norte sin candado")
        // The phone has no network here: the page says so and the send waits.
        compose.waitForText("Sin señal")
        compose.onNodeWithText("Enviar ahora").assertIsNotEnabled()
        shot(activity, "por-enviar")
        server.start(port)
        goOnline()
        clickEnabled(hasText("Enviar ahora"))
        waitFor { st.logbook.values.any { it.s("body") == "Portón norte sin candado" } }
        compose.waitForText("Nada por enviar")
    }

}
