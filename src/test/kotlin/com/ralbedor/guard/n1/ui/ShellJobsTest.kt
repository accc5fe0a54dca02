package com.ralbedor.guard.n1.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.session.GuardCredentialStore
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** The shell's settings sheet through MainActivity against the server stand-in (jobs.md J52). */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() = prepareDevice(server)

    @After fun stop() = server.stop()

    /** J52 off duty: the sheet scrolls, so "Cerrar sesión" under the shift list is reachable; it signs out at once. */
    @Test fun signOutFromSettingsReturnsToSignIn() = launchMain { activity ->
        compose.signIn()
        compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().forEach { _ -> compose.onAllNodes(hasText("Ahora no"))[0].performClick() }
        compose.onAllNodes(hasContentDescription("Ajustes") and hasClickAction())[0].performClick()
        compose.waitForText("Mis turnos")
        compose.waitForIdle()
        compose.onNode(hasText("Cerrar sesión") and hasClickAction()).performScrollTo().performClick()
        compose.waitForText("Inicia sesión")
        assertTrue(server.locked { it.tokens.isEmpty() })
        // The stored profile and token are gone with it.
        val store = GuardCredentialStore.get(activity)
        assertNull(store.profile.value)
        assertTrue(store.accessToken().isBlank())
    }
}
