/*
 * Renders LoginScreen on its own, with no activity or server behind it, and checks what it shows
 * and what its submit callback receives. The compose rule starts a plain ComponentActivity.
 * ComposeHostActivity registers that activity with Robolectric's package manager first, and the
 * rule order makes that happen before the compose rule starts.
 */
package com.ralbedor.guard.n1.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * Order 0 runs before the compose rule at order 1, so the activity is registered before that
     * rule tries to launch it.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun showsTheGivenErrorAndSubmitsTheTypedCredentials() {
        // Stays null unless the submit callback runs, so the final assertion also proves that the
        // button submitted.
        var submitted: Pair<String, String>? = null
        compose.setContent {
            LoginScreen(busy = false, errorMessage = "Correo o contraseña incorrectos.", signOutTitle = null) { email, password ->
                submitted = email to password
            }
        }
        compose.onNodeWithText("No pudimos iniciar sesión").assertExists()
        compose.onNodeWithText("Correo o contraseña incorrectos.").assertExists()

        // The leading and trailing spaces exercise trimming.
        compose.onNodeWithText("Correo").performTextInput(" guardia@example.test ")
        compose.onNodeWithText("Contraseña").performTextInput("turno-seguro-2024")
        compose.onNodeWithText("Entrar").performClick()

        // The e-mail is trimmed; the password goes as typed.
        assertEquals("guardia@example.test" to "turno-seguro-2024", submitted)
    }
}

/** Declares the compose test rule's host activity, which the app's manifest does not list. */
class ComposeHostActivity : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, ComponentActivity::class.java)
        // Adds the activity to Robolectric's package manager, and leaves it alone if it is already
        // there.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // Gives the activity a MAIN/LAUNCHER intent filter in the package manager.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }
}
