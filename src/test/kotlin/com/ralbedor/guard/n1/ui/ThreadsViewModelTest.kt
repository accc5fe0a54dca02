package com.ralbedor.guard.n1.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.threads.Draft
import com.ralbedor.guard.n1.threads.StubSession
import com.ralbedor.guard.n1.threads.ThreadRef
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThreadsViewModelTest {
    private val s = StubSession(ApplicationProvider.getApplicationContext())

    private lateinit var vm: ThreadsViewModel

    @Before fun start() {
        s.start()
        vm = ThreadsViewModel(ApplicationProvider.getApplicationContext<Application>())
    }

    /** The view model's collectors end with the test, as when the screen goes. */
    @After fun stop() {
        vm.viewModelScope.cancel()
        s.stop()
    }

    /** J45: a text sent through the view model is listed by the server in the Central thread, and shows as sent. */
    @Test fun sentTextIsListedInTheThread() {
        vm.send(ThreadRef.Central, Draft.Text("Ronda sin novedad"), null)

        val sent = until { (s.api().threadPage(ThreadRef.Central.path) as ApiResult.Ok).value.messages.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("guard" to "Ronda sin novedad"), sent.map { it.from to it.body })
        val shown = until { vm.state.value.central.messages.singleOrNull()?.takeIf { it.seq != null } }
        assertEquals("Ronda sin novedad" to true, shown.text to shown.mine)
    }

    /** Runs the main looper until [value] gives non-null, for at most ten seconds. */
    private fun <T : Any> until(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            value()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }
}
