package com.ralbedor.guard.n1.ui.simple

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.workDataOf
import com.google.firebase.messaging.RemoteMessage
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.porter.HistoryPick
import com.ralbedor.guard.n1.ui.MainActivity
import com.ralbedor.guard.n1.push.GuardMessagingService
import com.ralbedor.guard.n1.residentsos.ResidentSosAlarmActivity
import com.ralbedor.guard.n1.threads.StubSession
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.shot
import com.ralbedor.guard.n1.ui.clockIn
import com.ralbedor.guard.n1.ui.clockInAtTheGate
import com.ralbedor.guard.n1.ui.prepareDevice
import com.ralbedor.guard.n1.ui.waitForText
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.Seed
import stubserver.StubServer
import stubserver.obj
import stubserver.s

/** The residents' jobs through MainActivity, signed in and on duty, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ResidentesJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() = prepareDevice(server)

    @After fun stop() {
        server.stop()
        // No database or duty left over for the next test in this JVM.
        GuardDatabase.instance?.close()
        GuardDatabase.instance = null
        LocationDuty.running.set(false)
        DutyLocationService.runningNow = false
    }

    /** Yesterday's visits, then a range of days in the other shift, which shows that shift's visit alone. */
    @Test fun historyShowsEachShiftItsOwnVisits() {
        // The seed visits entered at this time of day; one more came an hour into the other shift yesterday.
        val now = LocalTime.now(ChileTime.ZONE)
        val other = HistoryPick.DEFAULT_BANDS.first { band ->
            if (band.start < band.end) now !in band.start..band.end else now in band.end..band.start
        }
        val today = ChileTime.today()
        val entered = today.minusDays(1).atTime(other.start.plusHours(1)).atZone(ChileTime.ZONE).toInstant().toString()
        server.locked { st ->
            st.visits["vis-other"] = obj("id" to "vis-other", "siteId" to Seed.SITE_ID, "unitId" to Seed.UNIT_ID, "unitLabel" to "Depto 101",
                "personType" to "visit", "docType" to "rut", "docNumber" to Seed.rut("15444333"), "name" to "Rosa Vidal", "enteredAt" to entered,
                "enteredReceivedAt" to entered, "outcome" to "admitted", "exitedAt" to entered, "visitKind" to "visit")
        }
        atTheGate { activity ->
            tag("porteria-historial").performScrollTo().performClick()
            compose.waitForText("Felipe Araya")
            tag("dia-rango").performClick()
            tag("dia-${today.minusDays(1)}").performScrollTo().performClick()
            tag("dia-$today").performScrollTo().performClick()
            tag("turno-${other.name}").performScrollTo().performClick()
            // The range without a shift holds both; the shift's window holds Rosa Vidal alone.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Felipe Araya", substring = true)).fetchSemanticsNodes().isEmpty() }
            compose.waitForText("Rosa Vidal")
            shot(activity, "historial-turno")
        }
    }

    /** The server's units searched by a resident's name; the unit's residents with their photo, and a call. */
    @Test fun searchAUnitAndSeeItsResidents() = atTheGate { activity ->
        tag("porteria-residentes").performScrollTo().performClick()
        compose.waitForText("3 deptos")
        shot(activity, "residentes")
        compose.onNode(hasSetTextAction() and hasText("Buscar")).performTextInput("gonzalez")
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("residentes-depto-unit-102")).fetchSemanticsNodes().isEmpty() }
        tag("residentes-depto-unit-101").performClick()
        compose.waitForText("Pedro González")
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("María González")).fetchSemanticsNodes().isNotEmpty() }
        tag("ficha-llamar-per-1").performScrollTo().performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+56912345678", dial.action to dial.dataString)
    }

    /** The gate's household search finds a resident by name; "Registrar" enters them, and the server holds a resident's entry. */
    @Test fun householdSearchRegistersAResident() = atTheGate { activity ->
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("residentes-busqueda"))).performScrollTo().performTextInput("maria gonz")
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("residente-registrar")).fetchSemanticsNodes().size == 1 }
        shot(activity, "residentes-busqueda")
        tag("residente-registrar").performScrollTo().performClick()
        compose.waitForText("Entrada de María González en el teléfono")
        assertFlushed("resident") { server.locked { st -> st.visits.values.single { it.s("name") == "María González" }.s("personType") } }
    }

    /** A person added to a unit reaches the server and its undo removes them; a new unit reaches the server. */
    @Test fun addAPersonUndoItAndCreateAUnit() = atTheGate { activity ->
        tag("porteria-residentes").performScrollTo().performClick()
        compose.waitForText("3 deptos")
        tag("residentes-depto-unit-201").performClick()
        tag("ficha-agregar-persona").performScrollTo().performClick()
        tag("editar-nombre").performTextInput("Ana Vidal")
        tag("editar-documento").performTextInput(Seed.rut("11222333"))
        tag("editar-relacion").performTextInput("hija")
        shot(activity, "editar-persona")
        tag("editar-guardar").performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("ficha-deshacer")).fetchSemanticsNodes().isNotEmpty() }
        fun anas() = server.locked { st -> st.people.values.filter { it.s("fullName") == "Ana Vidal" }.map { it.s("unitId") } }
        assertFlushed(listOf("unit-201")) { anas() }

        compose.onNode(hasText("Deshacer") and hasAnyAncestor(hasTestTag("ficha-deshacer"))).performClick()
        assertFlushed(emptyList<String?>()) { anas() }

        activity.runOnUiThread { activity.onBackPressed() }
        tag("residentes-nuevo-depto").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("nueva-unidad"))).performTextInput("Depto 301")
        compose.onNodeWithText("Pedir depto").performClick()
        compose.waitUntil(20_000) { server.locked { st -> st.units.values.any { it.s("label") == "Depto 301" } } }
    }

    /** A new resident's request reaches the server; the form names an empty name first. */
    @Test fun askForANewResident() = atTheGate { activity ->
        tag("porteria-solicitudes").performScrollTo().performClick()
        tag("solicitud-depto-unit-102").performClick()
        tag("solicitud-correo").performTextInput("ana@example.test")
        tag("solicitud-enviar").performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Escribe el nombre")).fetchSemanticsNodes().isNotEmpty() }
        tag("solicitud-nombre").performTextInput("Ana Pérez")
        tag("solicitud-enviar").performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Ana Pérez")).fetchSemanticsNodes().isNotEmpty() }
        assertFlushed(listOf("unit-102", "Ana Pérez", "ana@example.test")) {
            val sent = server.locked { it.residentRequests.values.single() }
            listOf("unitId", "displayName", "email").map { sent.s(it) }
        }
    }

    /**
     * A resident SOS push on duty stores the alert and rings; the phone's receipt reaches the
     * server; the alarm's "Voy en camino" reaches it as en route.
     */
    @Test fun residentSosPushRingsAndTheAlarmAnswersIt() = launchMain { _ ->
        compose.clockIn()
        pushResidentSos()
        val alarm = alarms().single()
        assertFlushed("phone_received") { server.locked { it.dispatches.getValue(Seed.DISPATCH_ID).s("status") } }
        // The phone keeps the status the server gave the receipt.
        assertEquals(listOf("phone_received"), storedAlerts().map { it.serverStatus })

        ActivityScenario.launch<ResidentSosAlarmActivity>(shadowOf(alarm.fullScreenIntent).savedIntent).use { scenario ->
            compose.waitForText("Voy en camino")
            lateinit var alarmScreen: Activity
            scenario.onActivity { shot(it, "sos-alarma"); alarmScreen = it }
            compose.onNodeWithText("Voy en camino").performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Voy en camino")).fetchSemanticsNodes().isEmpty() }
            // The answered alarm stops ringing.
            assertEquals(emptyList<Any>(), alarms())
            assertFlushed("en_route") { server.locked { it.dispatches.getValue(Seed.DISPATCH_ID).s("status") } }
            // "Abrir Guardia" opens the app once the phone is unlocked.
            val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
            keyguard.setKeyguardLocked(true)
            compose.onNodeWithText("Abrir Guardia").performClick()
            keyguard.setKeyguardLocked(false)
            assertEquals(MainActivity::class.java.name, shadowOf(alarmScreen).nextStartedActivity?.component?.className)
        }
    }

    /** Leaving the site (the shift closed) ends the resident-SOS duty: the alarm stops and the alert leaves the phone. */
    @Test fun leavingTheSiteEndsTheResidentSosAlarm() = launchMain { _ ->
        compose.clockIn()
        pushResidentSos()
        assertEquals(1, alarms().size)
        tag("nav-mas").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("mas-terminar-turno") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tag("mas-terminar-turno").performClick()
        compose.waitForText("Del asistente")
        compose.onNode(hasText("Sí, terminar") and hasClickAction()).performClick()
        compose.waitForText("Turno cerrado")
        compose.waitUntil(20_000) { alarms().isEmpty() }
        assertEquals(emptyList<Any>(), storedAlerts())
    }

    /** A resident SOS push for the seed dispatch, delivered as FCM does. */
    private fun pushResidentSos() = Robolectric.setupService(GuardMessagingService::class.java).onMessageReceived(
        RemoteMessage.Builder("guard@push")
            .setData(mapOf("type" to "sos", "dispatchId" to Seed.DISPATCH_ID, "siteId" to StubServer.SEED_SITE_ID)).build(),
    )

    private fun alarms() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == "resident_sos_alarm" }

    private fun storedAlerts() = runBlocking { GuardDatabase.instance!!.residentSosAlertDao().alerts(Seed.GUARD_ID) }

    private fun atTheGate(body: (Activity) -> Unit) = launchMain { activity ->
        compose.clockInAtTheGate()
        body(activity)
    }

    /**
     * Runs the outbox worker's flush, as WorkManager runs it on the device (its network constraint is
     * never met here), until the server gives [expected] (up to 30 s: a tap's work is queued off the
     * main thread), then checks it.
     */
    private fun <T> assertFlushed(expected: T, read: () -> T) {
        runCatching {
            compose.waitUntil(30_000) {
                runBlocking { OutboxFlushWorker(app, StubSession.params(workDataOf("apiBase" to server.baseUrl))).doWork() }
                runCatching(read).getOrNull() == expected
            }
        }
        assertEquals(expected, read())
    }

    private fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag, useUnmergedTree = true)

    /** The page as drawn, under /tmp for a look. */
    private fun shot(activity: Activity, name: String) {
        compose.waitForIdle()
        shot(activity.window.decorView, "residentes", name)
    }
}
