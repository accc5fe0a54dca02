package com.ralbedor.guard.n1.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.outbox.GuardDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.obj
import stubserver.s

/** The parcel jobs through MainActivity against the server stand-in: the ENCOMIENDA tab of the on-duty shell. */
@RunWith(RobolectricTestRunner::class)
class EncomiendaJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() {
        prepareDevice(server)
    }

    @After fun stop() {
        // Queued drains and the location service would run into the next test's server.
        val app = ApplicationProvider.getApplicationContext<Application>()
        WorkManager.getInstance(app).cancelAllWork()
        DutyLocationService.stop(app)
        // The duty this test started lives in the database; the next test class starts with none.
        GuardDatabase.instance?.close()
        GuardDatabase.instance = null
        server.stop()
    }

    /** A parcel of unit 101 on the server, at the desk unless [status] says otherwise. */
    private fun seedParcel(id: String, status: String = "at_desk", collector: String? = null) {
        val now = server.state.nowIso()
        server.state.parcels[id] = obj(
            "id" to id, "siteId" to "site-1", "unitId" to "unit-101", "unitLabel" to "Depto 101", "carrier" to "Chilexpress",
            "receivedBy" to "grd-1", "receivedAt" to now, "receivedReceivedAt" to now, "status" to status,
            "collectorName" to collector, "collectedAt" to collector?.let { now }, "collectedReceivedAt" to collector?.let { now },
        )
    }

    /** Waits until the server holds parcel [id] (the only one when null) matching [done]; the outbox is drained meanwhile. */
    private fun serverParcel(activity: android.app.Activity, id: String? = null, done: (JsonObject) -> Boolean): JsonObject {
        val vm = (activity as MainActivity).vm
        fun find() = runCatching { server.state.parcels.values.toList() }.getOrDefault(emptyList())
            .firstOrNull { (id == null || it.s("id") == id) && done(it) }
        // The shell's whole drain hangs against the stand-in (see onDuty): the parcel outbox is sent alone.
        compose.waitUntil(20_000) { find() != null || runBlocking(Dispatchers.IO) { vm.parcelOutbox.flush(vm.api, vm.accountId()) }.let { false } }
        return find()!!
    }

    /**
     * Signs in and clocks in at the site. The app keeps a duty it started in an earlier test of
     * this JVM, and then signing in lands in the shell already.
     */
    private fun onDuty(activity: android.app.Activity) {
        compose.onNode(hasSetTextAction() and hasText("Correo")).performTextInput(StubServer.SEED_EMAIL)
        compose.onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput(StubServer.SEED_PASSWORD)
        compose.onNodeWithText("Entrar").tap()
        val shell = hasTestTag("nav-mas")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Empezar turno") or shell).fetchSemanticsNodes().isNotEmpty() }
        if (compose.onAllNodes(shell).fetchSemanticsNodes().isEmpty()) {
            simulateFix(StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG)
            compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().forEach { _ -> compose.onAllNodes(hasText("Ahora no"))[0].tap() }
            compose.onAllNodes(hasText("Empezar turno") and hasClickAction())[0].tap()
            compose.waitUntil(20_000) { compose.onAllNodes(shell).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().forEach { _ -> compose.onAllNodes(hasText("Ahora no"))[0].tap() }
    }

    /** Clicks through the node's own action: on this small screen the dock covers the page's lower rows. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    private fun openParcels() {
        compose.onNodeWithTag("nav-encomienda").tap()
        compose.waitForText("Encomiendas")
    }

    @Test fun receiveAParcelForAUnitFromACourier() = launchMain { activity ->
        onDuty(activity)
        openParcels()
        compose.onNodeWithTag("encomienda-nueva").tap()
        compose.waitForText("Depto 101")
        compose.onAllNodesWithText("Depto 101")[0].tap()
        compose.onNodeWithTag("encomienda-recibir").tap()
        // The form's own check: without the recipient's name it names what is missing and won't save.
        compose.onNodeWithTag("encomienda-recibir").assertTextContains("Falta destinatario").assertIsNotEnabled()
        compose.onNodeWithTag("encomienda-destinatario").performTextInput("María González")
        compose.onNodeWithTag("encomienda-empresa-otra").tap()
        compose.onNodeWithTag("encomienda-empresa-otra-texto").performTextInput("Chilexpress")
        compose.onNodeWithTag("encomienda-repartidor-rut").performTextInput("123456785")
        compose.onNodeWithTag("encomienda-repartidor-nombre").performTextInput("Juan Soto")
        compose.onNodeWithTag("encomienda-recibir").tap()
        val parcel = serverParcel(activity) { true }
        assertEquals(
            listOf("unit-101", "María González", "Chilexpress", "Juan Soto", "12345678-5", "at_desk"),
            listOf("unitId", "labelRecipientName", "carrier", "courierName", "courierRut", "status").map { parcel.s(it) },
        )
        // The RUT was typed, not scanned: the queued receipt sent to the server says so.
        val vm = (activity as MainActivity).vm
        val sent = runBlocking(Dispatchers.IO) { vm.parcelOutbox.pending(vm.accountId()) }.single { it.courierRut == "12345678-5" }
        assertEquals("manual", sent.courierIdMethod)
    }

    /** The unit's two parcels handed over at once reach the server, and show as two in the history beside the server's copy. */
    @Test fun handAUnitsParcelsOverToTheirCollector() {
        seedParcel("par-t1")
        seedParcel("par-t4")
        launchMain { activity ->
            onDuty(activity)
            openParcels()
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("encomienda-entregar-fila")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("encomienda-entregar-fila").tap()
            compose.onNodeWithTag("encomienda-nombre").performTextInput("Pedro González")
            compose.onNodeWithTag("encomienda-entregar").tap()
            for (id in listOf("par-t1", "par-t4")) {
                assertEquals("Pedro González", serverParcel(activity, id) { it.s("status") == "collected" }.s("collectorName"))
            }
            // The page opened again reads the server's history.
            compose.onNodeWithTag("nav-libro").tap()
            openParcels()
            compose.onNodeWithTag("encomienda-vista-entregadas").tap()
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("entregada-par-t4")).fetchSemanticsNodes().isNotEmpty() }
            val rows = SemanticsMatcher("a history row") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("entregada-") == true }
            assertEquals(2, compose.onAllNodes(rows).fetchSemanticsNodes().size)
        }
    }

    @Test fun voidAParcelAndSeeTheDeliveredOnes() {
        seedParcel("par-t2")
        seedParcel("par-t3", "collected", "Luis Pérez")
        launchMain { activity ->
            onDuty(activity)
            openParcels()
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("encomienda-entregar-fila")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("encomienda-entregar-fila").tap()
            compose.onNodeWithText("Anular").tap()
            compose.onNode(hasText("Escribe el motivo", substring = true)).performTextInput("Recibida por error")
            compose.onNodeWithText("Anular").tap()
            serverParcel(activity, "par-t2") { it.s("status") == "voided" }
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("encomienda-vista-entregadas")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("encomienda-vista-entregadas").tap()
            compose.waitForText("Luis Pérez")
            compose.onNodeWithTag("entregada-par-t3").assertExists()
        }
    }
}
