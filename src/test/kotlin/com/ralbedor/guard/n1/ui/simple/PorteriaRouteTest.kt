package com.ralbedor.guard.n1.ui.simple

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.outbox.MediaOutboxRepository
import com.ralbedor.guard.n1.outbox.PorterEventOutboxRepository
import com.ralbedor.guard.n1.porter.BlockedListStore
import com.ralbedor.guard.n1.porter.GateController
import com.ralbedor.guard.n1.porter.HouseholdStore
import com.ralbedor.guard.n1.porter.PorterBookStore
import com.ralbedor.guard.n1.porter.PorteriaViewModel
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.threads.StubSession
import com.ralbedor.guard.n1.ui.HouseholdActions
import com.ralbedor.guard.n1.ui.doorActions
import com.ralbedor.guard.n1.ui.porteriaActions
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import stubserver.Seed
import stubserver.StubServer

/** The PORTERIA tab's pages on a PorteriaViewModel signed in to the stub server. */
@RunWith(RobolectricTestRunner::class)
class PorteriaRouteTest {
    private val compose = createComposeRule()

    /** The rule's host activity, which only the ui-test manifest declares (not merged here). */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val name = ComponentName(ApplicationProvider.getApplicationContext(), ComponentActivity::class.java)
                val pm = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
                pm.addActivityIfNotPresent(name)
                pm.addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                base.evaluate()
            }
        }
    }.around(compose)
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var session: StubSession
    private lateinit var vm: PorteriaViewModel
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val site = StubServer.SEED_SITE_ID

    @Before fun start() {
        session = StubSession(app).start()
        val api = session.api()
        val dir = Files.createTempDirectory("porteria-ui").toFile()
        val units = NoticeStore(File(dir, "units"))
        units.save(site, arrayListOf(SiteUnit(Seed.UNIT_ID, "Depto 101", true), SiteUnit("unit-102", "Depto 102", true)))
        vm = PorteriaViewModel(
            store = PorterEventOutboxRepository(session.db.porterEventDao(), MediaOutboxRepository(session.db.mediaOutboxDao()), PhotoStore(app)),
            units = units,
            blocked = BlockedListStore(File(dir, "blocked")),
            api = { api },
            accountId = { session.accountId },
            siteId = { site },
            dutySiteId = { site },
            onFlushRequested = {},
            gate = GateController(File(dir, "gate")),
            household = HouseholdStore(File(dir, "household")),
            repo = PorterBookStore(app, File(dir, "book")),
        )
        runBlocking { vm.hydrate() }
        val household = HouseholdActions({}, { null }, { null }, {}, {}, { _, _ -> null })
        val actions = GateActions(porteriaActions(vm, scope), doorActions(vm, scope) { _, _ -> }, household)
        compose.setContent {
            val porter by vm.state.collectAsState()
            var page by remember { mutableStateOf(GatePage.Home) }
            Column(Modifier.verticalScroll(rememberScrollState())) { PorteriaRoute(porter, actions, page, { page = it }) }
        }
    }

    @After fun stop() {
        scope.cancel()
        session.stop()
    }

    @Test fun visitorWithAWrongRutIsRefusedThenEnteredByRut() {
        compose.onNodeWithTag("porteria-buscar").performClick()
        compose.onNodeWithTag("rut").performTextInput("12345678-9")
        compose.onNodeWithTag("nombre").performTextInput("Ana Soto")
        compose.onNodeWithText("Depto 101").performScrollTo().performClick()
        compose.onNodeWithTag("dejar-entrar").performScrollTo().performClick()
        compose.onNodeWithTag("form-error").assertTextEquals("El RUT no es válido")

        compose.onNodeWithTag("rut").performScrollTo().performTextReplacement("12345678-5")
        compose.onNodeWithTag("dejar-entrar").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ana Soto")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Dentro ahora · 1").assertExists()
    }

    @Test fun doorCheckinIsAcceptedFromTheStartPage() {
        vm.refreshDoor()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Camila Torres")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("puerta-aceptar").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Dentro ahora · 1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("puerta-aceptar").assertDoesNotExist()
    }

    @Test fun accessPointIsChosenOnTheStartPage() {
        runBlocking { vm.refreshGate() }
        compose.onNodeWithText("Acceso vehicular · Portón norte").performScrollTo().performClick()
        compose.waitUntil(5_000) { vm.state.value.chosenAccessPointId == "ap-2" }
        compose.onNodeWithText("Acceso vehicular · Portón norte").assertIsSelected()
    }
}
