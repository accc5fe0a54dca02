package com.ralbedor.guard.n1.ui.simple

import android.app.Activity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.ui.clockInAtTheGate
import com.ralbedor.guard.n1.ui.shot
import com.ralbedor.guard.n1.ui.prepareDevice
import com.ralbedor.guard.n1.ui.waitForServer
import com.ralbedor.guard.n1.ui.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.Seed
import stubserver.StubServer
import stubserver.i
import stubserver.s

/** The gate's visit jobs through MainActivity against the server stand-in, on duty at the gate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class VisitaJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() = prepareDevice(server)

    @After fun stop() = server.stop()

    /**
     * One sign-in for the gate's jobs (a second MainActivity sign-in in the same JVM does not come
     * back): the blocked list (J32), a known visitor filled in from their RUT and let in for the stay they had (J34),
     * then checked out (J31).
     */
    @Test fun blockedListKnownVisitorAndCheckout() = atTheGate { activity ->
        tag("porteria-bloqueados").performScrollTo().performClick()
        compose.waitForText("Raúl Fuentes")
        shot(activity, "visita-bloqueados")
        activity.runOnUiThread { activity.onBackPressed() }

        tag("porteria-buscar").performClick()
        tag("rut").performTextInput(Seed.rut("14222111"))
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("nombre") and hasText("Felipe Araya")).fetchSemanticsNodes().isNotEmpty() }
        shot(activity, "visita-conocido")
        tag("dejar-entrar").performScrollTo().performClick()
        compose.waitForText("Entrada de Depto 101 · Felipe Araya")
        // the stay of the last visit comes back with them
        assertEquals(60, waitForServer { server.locked { st -> st.visits.values.firstOrNull { it.s("guardId") == Seed.GUARD_ID }?.i("stayMinutes") } })

        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("salida"), true).fetchSemanticsNodes().isNotEmpty() }
        tag("salida").performScrollTo().performClick()
        compose.waitForText("Salida de")
        shot(activity, "visita-dentro")
    }

    private fun atTheGate(body: (Activity) -> Unit) = launchMain { activity ->
        compose.clockInAtTheGate()
        body(activity)
    }

    private fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag, useUnmergedTree = true)

    /** The screen as drawn, under /tmp, to look at once. */
    private fun shot(activity: Activity, name: String) {
        compose.waitForIdle()
        shot(activity.window.decorView, "visita", name)
    }
}
