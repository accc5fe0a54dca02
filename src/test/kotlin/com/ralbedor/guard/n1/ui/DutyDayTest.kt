package com.ralbedor.guard.n1.ui

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.ralbedor.guard.n1.launchMain
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Seed
import stubserver.StubServer

/** A guard's day through MainActivity's own DutyViewModel: clock in, round point, incident, clock out, DAR. */
@RunWith(RobolectricTestRunner::class)
class DutyDayTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() = prepareDevice(server)

    @After fun stop() = server.stop()

    private fun waitFor(check: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    @Test fun theDarShownAtClockOutCountsTheDaysRoundPointAndIncident() = launchMain { activity ->
        val vm = (activity as MainActivity).vm
        compose.clockIn()
        // The site's post order is read before a round may start.
        waitFor { compose.onAllNodes(hasTestTag("consigna-leido")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("consigna-leido").performClick()
        waitFor { vm.state.value.patrolOrderBlock == null }
        vm.startPatrol()
        waitFor { vm.state.value.patrol?.serverRunId != null }
        vm.onScanPayload(Seed.checkpointQr(1), false)
        waitFor { vm.state.value.patrol?.completedCheckpointIds == setOf("cp-1") }
        vm.reportIncident("Portón abierto", "", "intrusion", emptyList())
        waitFor { vm.state.value.incidentReport is ReportSend.Queued }
        vm.flushOutbox()
        waitFor { server.state.checkpointEvents.size == 1 && server.state.incidents.size == 1 }
        compose.onNodeWithTag("nav-mas").performClick()
        compose.onNodeWithTag("mas-terminar-turno").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { compose.onAllNodes(hasText("Sí, terminar") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Sí, terminar") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor { vm.state.value.lastDar != null }
        compose.onNode(hasContentDescription("1 punto de ronda")).assertExists()
        compose.onNode(hasContentDescription("1 incidente")).assertExists()
    }
}
