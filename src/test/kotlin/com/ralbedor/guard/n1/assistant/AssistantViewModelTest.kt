package com.ralbedor.guard.n1.assistant

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.threads.StubSession
import com.ralbedor.guard.n1.time.ChileTime
import java.time.LocalDate
import kotlinx.coroutines.cancel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AssistantViewModelTest {
    private val s = StubSession(ApplicationProvider.getApplicationContext())

    private lateinit var vm: AssistantViewModel

    @Before fun start() {
        s.start()
        vm = AssistantViewModel(ApplicationProvider.getApplicationContext<Application>())
    }

    @After fun stop() {
        vm.viewModelScope.cancel()
        s.stop()
    }

    /** J50: the offered "Redactar novedad" quick action comes back with a logbook draft, which is confirmed. */
    @Test fun quickActionDraftIsConfirmed() {
        vm.refresh()
        val offer = until { (vm.state.value as? AssistantUi.Shown)?.offer }
        val button = offer.buttons.filterIsInstance<QuickButton>().first { it.label == "Redactar novedad" }

        vm.tap(button)
        val drafted = until { step() as? AssistantStep.Drafted }
        assertTrue(drafted.text.startsWith("A las "))
        vm.edit("Portón norte revisado, sin novedad.")
        vm.save()

        until { (step() as? AssistantStep.Drafted)?.takeIf { it.saved } }
        val day = LocalDate.now(ChileTime.ZONE).toString()
        val entries = (s.api().listDay(StubServer.SEED_SITE_ID, day) as ApiResult.Ok).value.entries
        assertEquals(listOf("Portón norte revisado, sin novedad."), entries.map { it.body })
    }

    private fun step() = (vm.state.value as? AssistantUi.Shown)?.step

    /** Runs the main looper (and its clock, for the poll delays) until [value] gives non-null. */
    private fun <T : Any> until(value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            value()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }
}
