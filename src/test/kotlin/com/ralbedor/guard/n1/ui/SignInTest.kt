/*
 * Drives MainActivity's sign-in screen under Robolectric against an in-process StubServer, and
 * checks what a successful or a refused sign-in leaves behind. Setup installs the fake key store,
 * starts WorkManager, drops the cached credential store, starts the server and points ApiEndpoints
 * at it; teardown stops the server. The success test gives the seed guard a second site, signs in
 * through the form, then waits for the site's name before reading the stored profile, token and
 * the activity's view model state. The refusal test waits for the error text instead.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.startWorkManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.session.GuardCredentialStore
import java.time.OffsetDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubkeystore.FakeAndroidKeyStore
import stubserver.Seed
import stubserver.StubServer
import stubserver.with

/** Sign-in through MainActivity's sign-in screen against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() {
        FakeAndroidKeyStore.install()
        // The device's WorkManager starts with the app; under Robolectric the test starts it.
        startWorkManager()
        // Clearing the shared instance under the companion's lock makes GuardCredentialStore.get
        // build a fresh store, so no profile or token from an earlier test in this JVM carries
        // over.
        synchronized(GuardCredentialStore.Companion) { GuardCredentialStore.instance = null }
        server.start(0)
        // Set after start, so baseUrl carries the address the server actually took; every API call
        // the app makes in the test goes there.
        ApiEndpoints.base = server.baseUrl
    }

    @After fun stop() = server.stop()

    /**
     * The seed guard sees the site, and the profile is stored in the session preferences.
     * Of the guard's two sites the one of the shift in progress is chosen, and "Mis turnos" lists
     * the server's shifts that have not ended.
     */
    @Test fun seedGuardSignsInAndSeesTheSite() {
        // With two sites the app has to pick one; the assertions below expect the site of the
        // shift in progress, not the first listed. The edit is made inside locked so it doesn't
        // interleave with server requests.
        server.locked { st -> st.accounts[Seed.GUARD_ID] = st.accounts.getValue(Seed.GUARD_ID).with("siteIds" to listOf(Seed.SITE_ID, Seed.OTHER_SITE_ID)) }
        launchMain { activity ->
            signIn(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD)
            compose.waitUntil(30_000) {
                compose.onAllNodes(hasText("Edificio Los Aromos", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            val store = GuardCredentialStore.get(activity)
            assertEquals(StubServer.SEED_GUARD_ID, store.profile.value?.accountId)
            assertEquals(StubServer.SEED_GUARD_ID, store.prefs.getString("account_id", null))
            assertTrue(store.accessToken().isNotBlank())

            val vm = (activity as MainActivity).vm
            // The site arrives after sign-in completes asynchronously, so the state is only read
            // once it is non-null.
            compose.waitUntil(30_000) { vm.state.value.site != null }
            val state = vm.state.value
            assertEquals(setOf(Seed.SHIFT_PREV_ID, Seed.SHIFT_NOW_ID, Seed.SHIFT_NEXT_ID), state.myShifts.map { it.id }.toSet())
            assertEquals(Seed.SHIFT_NOW_ID, state.assignedShift?.id)
            assertEquals(Seed.SITE_ID to Seed.SITE_RADIUS_M, state.site?.id to state.site?.geofence?.radiusMeters)
            compose.onAllNodes(hasContentDescription("Ajustes") and hasClickAction())[0].performClick()
            compose.waitForText("Mis turnos")
            // Rows are derived from the same state and the current time: of PREV, NOW and NEXT,
            // PREV has ended and is dropped, leaving NOW then NEXT.
            val rows = myShiftRows(state, OffsetDateTime.now())
            assertEquals(listOf(Seed.SHIFT_NOW_ID, Seed.SHIFT_NEXT_ID), rows.map { it.id })
            rows.forEach { compose.onAllNodes(hasText(it.dayLabel)).onFirst().assertExists() }
        }
    }

    @Test fun wrongPasswordIsAnsweredOnScreen() = launchMain {
        signIn(StubServer.SEED_EMAIL, "no-es-la-clave")
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("correo o contraseña incorrectos", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("No pudimos iniciar sesión").assertExists()
    }

    private fun signIn(email: String, password: String) {
        // Matching the label together with a set-text action picks the editable field rather than
        // a bare text node with the same words.
        compose.onNode(hasSetTextAction() and hasText("Correo")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput(password)
        compose.onNodeWithText("Entrar").performClick()
    }
}
