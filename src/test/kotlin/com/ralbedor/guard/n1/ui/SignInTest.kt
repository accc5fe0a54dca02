package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.startWorkManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.session.GuardCredentialStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubkeystore.FakeAndroidKeyStore
import stubserver.StubServer

/** J1: sign-in through MainActivity's sign-in screen against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() {
        FakeAndroidKeyStore.install()
        // The device's WorkManager starts with the app; under Robolectric the test starts it.
        startWorkManager()
        synchronized(GuardCredentialStore.Companion) { GuardCredentialStore.instance = null }
        server.start(0)
        ApiEndpoints.base = server.baseUrl
    }

    @After fun stop() = server.stop()

    /** J1/J2: the seed guard sees the site, and the profile is stored in the session preferences. */
    @Test fun seedGuardSignsInAndSeesTheSite() = launchMain { activity ->
        signIn(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD)
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Edificio Los Aromos", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        val store = GuardCredentialStore.get(activity)
        assertEquals(StubServer.SEED_GUARD_ID, store.profile.value?.accountId)
        assertEquals(StubServer.SEED_GUARD_ID, store.prefs.getString("account_id", null))
        assertTrue(store.accessToken().isNotBlank())
    }

    @Test fun wrongPasswordIsAnsweredOnScreen() = launchMain {
        signIn(StubServer.SEED_EMAIL, "no-es-la-clave")
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("correo o contraseña incorrectos", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("No pudimos iniciar sesión").assertExists()
    }

    private fun signIn(email: String, password: String) {
        compose.onNode(hasSetTextAction() and hasText("Correo")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput(password)
        compose.onNodeWithText("Entrar").performClick()
    }
}
