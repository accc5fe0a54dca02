package com.ralbedor.guard.n1.ui.simple

import android.app.Activity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.ui.clockInAtTheGate
import com.ralbedor.guard.n1.ui.shot
import com.ralbedor.guard.n1.ui.prepareDevice
import com.ralbedor.guard.n1.ui.MainActivity
import com.ralbedor.guard.n1.ui.waitForServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.ralbedor.guard.n1.ui.waitForText
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.Seed
import stubserver.StubServer
import kotlinx.serialization.json.JsonObject
import stubserver.i
import stubserver.o
import stubserver.obj
import stubserver.s
import kotlinx.serialization.json.JsonPrimitive

/** The gate's visit jobs through MainActivity against the server stand-in, on duty at the gate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class VisitaJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() = prepareDevice(server)

    @After fun stop() = server.stop()

    /** The blocked list, a frequent visitor picked from the suggestions, filled in from their RUT and let in for the stay they had, then checked out. */
    @Test fun blockedListKnownVisitorAndCheckout() {
        // A third visit makes Felipe Araya a frequent visitor.
        server.locked { st ->
            val past = st.visits.values.first { it.s("name") == "Felipe Araya" }
            st.visits["vis-frecuente"] = JsonObject(past + ("id" to JsonPrimitive("vis-frecuente")))
        }
        atTheGate { activity -> gateJobs(activity) }
    }

    private fun gateJobs(activity: Activity) {
        tag("porteria-bloqueados").performScrollTo().performClick()
        compose.waitForText("Raúl Fuentes")
        shot(activity, "visita-bloqueados")
        activity.runOnUiThread { activity.onBackPressed() }

        tag("porteria-buscar").performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("sugerencia") and hasText("Felipe Araya", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("sugerencia") and hasText("Felipe Araya", substring = true)).performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("nombre") and hasText("Felipe Araya")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("rut") and hasText("14.222.111-", substring = true)).assertExists()
        shot(activity, "visita-conocido")
        tag("dejar-entrar").performScrollTo().performClick()
        compose.waitForText("Entrada de Depto 101 · Felipe Araya")
        // the stay of the last visit comes back with them
        val vm = (activity as MainActivity).vm
        val visit = waitForServer {
            runBlocking(Dispatchers.IO) { vm.porterOutbox.flush(vm.api, vm.accountId()) }
            server.locked { st -> st.visits.values.firstOrNull { it.s("guardId") == Seed.GUARD_ID } }
        }
        assertEquals(60, visit.i("stayMinutes"))

        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Salió") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Salió") and hasClickAction())[0].performScrollTo().performClick()
        tag("inside-confirm").performClick()
        compose.waitForText("Salida de")
        shot(activity, "visita-dentro")
    }

    /** A visitor past their stay gets "+30 min" on the server, then leaves once "Sí, salió" confirms it. */
    @Test fun overdueVisitorExtendedThenCheckedOut() {
        val late = server.locked { st ->
            val now = st.now()
            obj("id" to "vis-late", "siteId" to Seed.SITE_ID, "unitId" to Seed.UNIT_ID, "unitLabel" to "Depto 101", "personType" to "visit",
                "docType" to "rut", "docNumber" to Seed.rut("15444333"), "name" to "Rosa Vidal", "enteredAt" to now.minusSeconds(10_800).toString(),
                "outcome" to "admitted", "expectedExitAt" to now.minusSeconds(3_600).toString(), "visitKind" to "visit").also { st.visits["vis-late"] = it }
        }
        atTheGate { activity ->
            tag("dentro-mas-server:vis-late").performScrollTo().performClick()
            sent(activity) { it.s("id") == "vis-late" && it.s("expectedExitAt")!! > late.s("expectedExitAt")!! }
            tag("dentro-salio-server:vis-late").performScrollTo().performClick()
            compose.waitForText("¿Salió Rosa Vidal?")
            shot(activity, "visita-salio")
            tag("inside-confirm").performClick()
            sent(activity) { it.s("id") == "vis-late" && it.s("exitedAt") != null }
        }
    }

    /** A blocked visitor's warning shows; the refusal reaches the server as rejected, the admit (which needs a reason) with that reason. */
    @Test fun blockedVisitorAdmittedAndRefused() = atTheGate { activity ->
        fun tryEntry() {
            tag("porteria-buscar").performScrollTo().performClick()
            tag("rut").performTextInput(Seed.rut("11222333"))
            // Replaced rather than typed: once on the books, the name is filled in from the RUT.
            tag("nombre").performTextReplacement("Raúl Fuentes")
            compose.onNode(hasText("Depto 101") and hasClickAction()).performScrollTo().performClick()
            tag("tiempo-60").performScrollTo().performClick()
            tag("dejar-entrar").performScrollTo().performClick()
            compose.waitForText("Prohibición de ingreso")
        }
        tryEntry()
        shot(activity, "visita-bloqueo")
        tag("bloqueo-rechazar").performScrollTo().performClick()
        sent(activity) { it.s("outcome") == "rejected" && it.s("name") == "Raúl Fuentes" }
        tryEntry()
        tag("bloqueo-motivo").performScrollTo().performTextInput("Lo autoriza el administrador")
        tag("bloqueo-admitir").performScrollTo().performClick()
        val admitted = sent(activity) { it.s("outcome") == "admitted" && it.s("name") == "Raúl Fuentes" }
        assertEquals("Lo autoriza el administrador", admitted.o("blockedOverride")?.s("reason"))
    }

    /** The server's visit that matches [done], once it holds one; the porter outbox is sent meanwhile (its worker waits for a network). */
    private fun sent(activity: Activity, done: (JsonObject) -> Boolean) = waitForServer {
        val vm = (activity as MainActivity).vm
        runBlocking(Dispatchers.IO) { vm.porterOutbox.flush(vm.api, vm.accountId()) }
        server.locked { st -> st.visits.values.firstOrNull(done) }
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
