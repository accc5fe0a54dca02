/*
 * Checks ResidentRequestViewModel's validation, queuing and expiry using an in-memory outbox, a
 * file-backed unit list and a clock held in the now field. hydrate reloads units and rows, so it
 * is called after the units are saved and again after time moves.
 */
package com.ralbedor.guard.n1.resident

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.ResidentRequestOutboxRepository
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.SiteUnit
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResidentRequestViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java).addMigrations(*GuardDatabase.MIGRATIONS).build()
    private val units = NoticeStore(Files.createTempDirectory("units").toFile())
    /**
     * A fixed start time in epoch milliseconds. Both clock lambdas read it, so adding to it moves
     * time for the view model.
     */
    private var now = 1_700_000_000_000L
    private val vm = ResidentRequestViewModel(
        store = ResidentRequestOutboxRepository(db.residentRequestDao()),
        units = units,
        api = { GuardApiClient(ApiEndpoints.base) },
        accountId = { "guard-1" },
        siteId = { "site-1" },
        onFlushRequested = {},
        nowIso = { java.time.Instant.ofEpochMilli(now).toString() },
        nowEpochMs = { now },
    )

    @After fun close() = db.close()

    @Test fun requestIsQueuedForAnActiveUnitAndDroppedAfterAWeek() = runBlocking {
        // u2 is saved as inactive.
        units.save("site-1", arrayListOf(SiteUnit("u1", "Depto 101", true), SiteUnit("u2", "Depto 102", false)))
        vm.hydrate()

        // A request for the inactive unit is refused with the prompt to choose a unit.
        assertFalse(vm.submit(ResidentRequestDraft("u2", "Ana Soto", "ana@example.test")))
        assertEquals("Elige el depto", vm.state.value.formError)
        // An email with no dot after the @ is refused.
        assertFalse(vm.submit(ResidentRequestDraft("u1", "Ana Soto", "ana@example")))
        assertEquals("Correo inválido", vm.state.value.formError)

        // The name is trimmed and the email lowercased before the request is queued.
        assertTrue(vm.submit(ResidentRequestDraft("u1", " Ana Soto ", "Ana@Example.test")))
        val row = vm.state.value.rows.single()
        assertEquals(Triple("Ana Soto", "ana@example.test", "Depto 101"), Triple(row.displayName, row.email, row.unitLabel))
        assertEquals(PorterSyncStage.Local, row.stage)
        // The new request counts as pending while its stage is Local.
        assertEquals(1, vm.state.value.pendingCount)

        // Eight days later, more than a week after the request, hydrate drops it from the rows.
        now += TimeUnit.DAYS.toMillis(8)
        vm.hydrate()
        assertEquals(emptyList<ResidentRequestRow>(), vm.state.value.rows)
    }
}
