/*
 * Runs PorteriaViewModel end to end against StubServer: visitor entry and exit, invitation QR
 * admission, door check-ins, household and unit requests, and known-visitor lookup with visit
 * history. Setup signs in with the seeded guard and builds an authenticated client, a migrated
 * in-memory database, two seeded units and file stores in a temporary directory. It then hydrates
 * the view model, so each test starts from loaded state. The view model reads time from the
 * mutable clock field, so tests move time forward by adding to it.
 */
package com.ralbedor.guard.n1.porter

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.TokenRequest
import com.ralbedor.guard.n1.api.TokenResponse
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.MediaOutboxRepository
import com.ralbedor.guard.n1.outbox.PorterEventOutboxRepository
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Seed
import stubserver.StubServer
import stubserver.with

/** The gate jobs through PorteriaViewModel against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PorteriaViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = StubServer()
    private val site = StubServer.SEED_SITE_ID
    private val account = StubServer.SEED_GUARD_ID
    private lateinit var db: GuardDatabase
    private lateinit var api: GuardApiClient
    private lateinit var vm: PorteriaViewModel
    /**
     * Read through the nowEpochMs lambda on every call, so a change here takes effect at once.
     */
    private var clock = System.currentTimeMillis()

    @Before fun start() {
        server.start(0)
        ApiEndpoints.base = server.baseUrl
        val anon = GuardApiClient(ApiEndpoints.base)
        val body = anon.json.encodeToString(TokenRequest.serializer(), TokenRequest(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD))
        // The token is fetched with the unauthenticated client's own HTTP client by posting the
        // seeded credentials.
        val token = anon.client.newCall(Request.Builder().url(anon.root + "/v1/auth/token").post(body.toRequestBody(anon.media)).build())
            .execute().use { anon.json.decodeFromString(TokenResponse.serializer(), it.body!!.string()).accessToken }
        api = GuardApiClient(ApiEndpoints.base, token)
        db = Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java).addMigrations(*GuardDatabase.MIGRATIONS).build()
        val dir = Files.createTempDirectory("porteria").toFile()
        val units = NoticeStore(File(dir, "units"))
        units.save(site, arrayListOf(SiteUnit(Seed.UNIT_ID, "Depto 101", true), SiteUnit("unit-102", "Depto 102", true)))
        vm = PorteriaViewModel(
            store = PorterEventOutboxRepository(db.porterEventDao(), MediaOutboxRepository(db.mediaOutboxDao()), PhotoStore(app)),
            units = units,
            blocked = BlockedListStore(File(dir, "blocked")),
            api = { api },
            accountId = { account },
            siteId = { site },
            dutySiteId = { site },
            onFlushRequested = {},
            gate = GateController(File(dir, "gate")),
            household = HouseholdStore(File(dir, "household")),
            repo = PorterBookStore(app, File(dir, "book")),
            nowEpochMs = { clock },
        )
        // hydrate is a suspend call, so setup blocks on it before any test reads vm.state.
        runBlocking { vm.hydrate() }
    }

    @After fun stop() {
        db.close()
        server.stop()
    }

    @Test fun visitorIsEnteredAndCheckedOut() = runBlocking {
        val draft = PorterDraft(PersonType.Visit, DocType.Rut, "12.345.678-5", "Ana Soto", Seed.UNIT_ID)
        assertTrue(vm.save(draft, kind = null, undoOffered = true))
        val row = vm.state.value.inside.single()
        assertEquals("Depto 101", row.unitLabel)
        // The dotted RUT from the form is stored in canonical form.
        assertEquals("12345678-5", row.docNumber)

        assertTrue(vm.checkout(row.key))
        // Right after checkout the exit stage is Local; the onFlushRequested given here does
        // nothing.
        assertEquals(PorterSyncStage.Local, vm.state.value.inside.single().checkoutStage)
        assertEquals(listOf("check_in", "check_out"), vm.store.forSite(account, site).map { it.kind })
        // A second tap on the same visit writes no second exit.
        assertTrue(vm.checkout(row.key))
        assertEquals(2, vm.store.forSite(account, site).size)
    }

    @Test fun invitationIsAdmittedByItsQrAndARescanIsNoSecondEntry() = runBlocking {
        val qr = StubServer.SEED_INVITATION_QR
        vm.admitPass(qr)
        assertEquals("Jorge Rojas", (vm.state.value.pass as PassScan.Entered).name)
        assertEquals(1, vm.state.value.inside.count { it.name == "Jorge Rojas" && it.entryStage == PorterSyncStage.Confirmed })

        // Rescanned within 10 s: the same event id, so the server answers with the same entry.
        clock += 9_000
        vm.admitPass(qr)
        assertEquals("Jorge Rojas", (vm.state.value.pass as PassScan.Entered).name)
        assertEquals(1, vm.state.value.inside.count { it.name == "Jorge Rojas" })

        // 10 s after the last scan it is a new admission of a one-use pass, refused as used.
        clock += 10_000
        // By now 19 s have passed since the first scan and 10 s since the second.
        vm.admitPass(qr)
        assertEquals(PassScan.Refused(PassRefusal.Used), vm.state.value.pass)
    }

    @Test fun doorCheckinIsAcceptedOnceAndThenGone() = runBlocking {
        vm.refreshDoor()
        val checkin = vm.state.value.door.single()
        // DoorCheckins.prefill turns the check-in into a form draft, picking the seeded unit out
        // of the loaded unit list.
        val draft = DoorCheckins.prefill(checkin, vm.state.value.units)
        assertEquals(Seed.UNIT_ID, draft.unitId)

        assertTrue(vm.acceptDoor(checkin.id, draft))
        assertEquals(emptyList<DoorCheckin>(), vm.state.value.door)
        assertTrue(vm.state.value.inside.any { it.name == "Camila Torres" })

        // Shown again (a stale list) and accepted under a new event id: the server says another
        // guard handled it, and the row leaves the door list.
        vm._state.value = vm._state.value.copy(door = listOf(checkin))
        // Clearing doorEventIds makes the next acceptance use a new event id instead of reusing
        // the first one.
        vm.doorEventIds.clear()
        // acceptDoor returns false for the conflict but still removes the row.
        assertFalse(vm.acceptDoor(checkin.id, draft))
        assertEquals(emptyList<DoorCheckin>(), vm.state.value.door)
    }

    @Test fun householdGetsAPersonAndANewUnitWhileOnDuty() = runBlocking {
        // Before clocking in, createUnit fails with the text telling the guard to start the shift.
        assertEquals(NewUnitResult.Failed("Inicia el turno"), vm.createUnit("Depto 301"))
        // Clocks in at the seeded site coordinates and shift with a fresh random UUID; the
        // remaining optional arguments are null.
        val onDuty = api.clockIn(
            site, GeoPoint(StubServer.SEED_SITE_LAT, StubServer.SEED_SITE_LNG), StubServer.SEED_SHIFT_ID,
            UUID.randomUUID().toString(), null, null, null, null, null, null, null,
        )
        assertTrue(onDuty is ApiResult.Ok)
        val person = HouseholdFields.Person("Sofía González", DocType.Rut, Seed.rut("21333444"), "hija")
        // The person is added directly through the API, so refreshHousehold has to fetch it from
        // the server.
        assertTrue(api.addHouseholdItem(Seed.UNIT_ID, person.kind, person.body()) is ApiResult.Ok)

        vm.refreshHousehold()
        val unit = vm.state.value.household.single { it.unitId == Seed.UNIT_ID }
        assertTrue(unit.people.any { it.fullName == "Sofía González" && it.docType == DocType.Rut })
        assertTrue(vm.state.value.householdCanEdit)

        // A new unit is asked for: it stays under review, out of the site's units.
        assertEquals(NewUnitResult.Requested("Depto 301"), vm.createUnit("Depto 301"))
        assertTrue(vm.state.value.units.none { it.label == "Depto 301" })
        // An existing label: the server's 409 still carries the unit, marked as existing.
        val existing = vm.createUnit("depto 101") as NewUnitResult.Ready
        assertEquals(Seed.UNIT_ID to true, existing.unit.id to existing.existed)
    }

    @Test fun knownVisitorAndHistoryComeFromTheServer() = runBlocking {
        // Looking up the seeded RUT returns the name kept on the server.
        val known = vm.book.lookup(site, DocType.Rut, Seed.rut("14222111"))
        assertEquals("Felipe Araya", known?.name)

        val now = Instant.now()
        // A window covering the last three days up to now.
        val history = api.listVisitHistory(site, HistoryWindow(now.minus(Duration.ofDays(3)), now, null), null, null)
        val page = (history as ApiResult.Ok).value
        assertEquals(2, page.visits.count { it.name == "Felipe Araya" })
    }
}
