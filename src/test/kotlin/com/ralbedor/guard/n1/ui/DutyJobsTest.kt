package com.ralbedor.guard.n1.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.location.DutyLocationService
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.Data
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.sync.HeartbeatWorker
import com.ralbedor.guard.n1.threads.StubSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.Seed
import stubserver.StubServer
import stubserver.b
import stubserver.d
import stubserver.obj
import stubserver.s
import stubserver.with

/**
 * The clock-in and its face step through MainActivity against the server stand-in: clock in at the site; the
 * duty screen's band, status notices and the no-site phase.
 */
@RunWith(RobolectricTestRunner::class)
class DutyJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() = prepareDevice(server)

    @After fun stop() = server.stop()

    /** The clock-in 50 m from the site's centre opens a session on the server for the shift in progress, at the guard's position; the shell shows its tabs. */
    @Test fun clockInAtTheSiteOpensTheShellWithItsFourTabs() = launchMain { activity ->
        val lat = StubServer.SEED_SITE_LAT + 0.00045
        compose.clockIn(lat = lat)
        listOf("nav-porteria", "nav-encomienda", "nav-libro", "nav-mas").forEach { compose.onNodeWithTag(it).assertExists() }
        val session = waitForServer { server.locked { it.sessions.values.singleOrNull() } }
        assertEquals(listOf(Seed.GUARD_ID, Seed.SITE_ID, Seed.SHIFT_NOW_ID), listOf("guardId", "siteId", "shiftId").map { session.s(it) })
        assertEquals(true, session.b("active"))
        assertEquals(lat, session.d("clockInLat")!!, 1e-6)
        assertEquals(StubServer.SEED_SITE_LNG, session.d("clockInLng")!!, 1e-6)
        val vm = (activity as MainActivity).vm
        compose.waitUntil(20_000) { (vm.state.value.session as? DutySession.Active)?.serverSessionId == session.s("id") }
    }

    /** On duty, the device's heartbeat (its worker run as WorkManager would) reaches the server with the duty session's id. */
    @Test fun theHeartbeatCarriesTheDutySession() = launchMain { activity ->
        compose.clockIn()
        runBlocking { HeartbeatWorker(activity, StubSession.params(Data.EMPTY)).doWork() }
        val session = server.locked { st -> st.activeSession(Seed.GUARD_ID)!!.s("id") }
        assertEquals(session, server.locked { st -> st.devices.values.single().s("dutySessionId") })
    }

    /** A guard the server asks to enroll a face accepts the consent at clock-in, and the face camera opens. */
    @Test fun anEnrollingGuardConsentsAndTheFaceCameraOpens() {
        server.locked { st -> st.accounts[Seed.GUARD_ID] = st.accounts.getValue(Seed.GUARD_ID).with("facePolicy" to obj("capture" to "aligned_crop", "secondLook" to false)) }
        launchMain {
            compose.clockIn(waitShell = false)
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("face-consent-accept")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("face-consent-accept").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("face-camera")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** The band of the on-duty shell, 360 dp wide, shows the site's name whole beside the network pill. */
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    @Test fun theBandShowsTheSiteName() = launchMain {
        compose.clockIn()
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(Seed.SITE_NAME, useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(Seed.SITE_NAME.length, layouts.single().getLineEnd(0, visibleEnd = true))
    }

    /** The duty location service's STATUS broadcast shows its text on the duty screen. */
    @Test fun aStatusBroadcastShowsOnTheDutyScreen() = launchMain {
        compose.clockIn()
        compose.onNodeWithTag("nav-mas", useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val status = "Permite la ubicación para compartirla durante el turno."
        app.sendBroadcast(Intent(DutyLocationService.ACTION_STATUS).setPackage(app.packageName).putExtra("status", status))
        compose.waitForText(status)
    }

    /** A guard with no site assigned sees "Sin Inmuebles Asignados"; once the server assigns one, "Recargar" brings it. */
    @Test fun aGuardWithoutASiteReloadsOnceOneIsAssigned() {
        fun assign(vararg sites: String) = server.locked { st ->
            st.accounts[Seed.GUARD_ID] = st.accounts.getValue(Seed.GUARD_ID).with("siteIds" to sites.toList())
        }
        assign()
        launchMain {
            compose.signIn(shown = "Sin Inmuebles Asignados")
            assign(Seed.SITE_ID)
            compose.onNodeWithText("Recargar").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("Empezar turno")
            compose.waitForText(Seed.SITE_NAME)
        }
    }
}
