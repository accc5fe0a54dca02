/*
 * Checks that closing a dispatch in DispatchInbox needs a note. The compose rule renders the inbox
 * with one dispatch, and the test taps resolve. It then sees the send button stay disabled until a
 * note is typed, sends, and records what the close callback received. An outer rule first
 * registers ComponentActivity, with a launcher filter, in Robolectric's package manager, so the
 * compose rule's activity can start.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralbedor.guard.n1.api.DispatchDto
import org.junit.Assert.assertEquals
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatchInboxTest {
    // createComposeRule starts a ComponentActivity, which the app's manifest does not declare.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // This statement wraps the compose rule, so it runs before that rule starts its
            // activity.
            override fun evaluate() {
                val name = ComponentName(ApplicationProvider.getApplicationContext(), ComponentActivity::class.java)
                val pm = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
                pm.addActivityIfNotPresent(name)
                pm.addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                // The activity must be registered before this call, since the compose rule
                // launches it inside.
                base.evaluate()
            }
        }
    }.around(createComposeRule().also { rule = it })
    /**
     * The rule chain sets this through also when it is built, before any test runs.
     */
    private lateinit var rule: androidx.compose.ui.test.junit4.ComposeContentTestRule

    @Test
    fun closingADispatchNeedsANote() {
        // Each time the inbox's close callback runs, it adds one (id, outcome, note) entry here.
        val closed = mutableListOf<Triple<String, String, String>>()
        val dispatch = DispatchDto(id = "d1", siteId = "site-1", guardId = "g1", title = "Revisar portón", status = "en_route")
        rule.setContent {
            // The fifth argument is the close callback.
            GuardTheme { DispatchInbox(listOf(dispatch), false, { _, _ -> }, false, { d, outcome, note -> closed += Triple(d.id, outcome, note) }, null) }
        }
        rule.onNodeWithTag("dispatch-resolve").performClick()
        // An empty note keeps the form from being sent.
        rule.onNodeWithTag("dispatch-close-send").assertIsNotEnabled()
        rule.onNodeWithTag("dispatch-note").performTextInput("Portón cerrado")
        rule.onNodeWithTag("dispatch-close-send").assertIsEnabled().performClick()
        // A single entry shows the callback ran once, with outcome "resolved" from the resolve
        // button and the typed note.
        assertEquals(listOf(Triple("d1", "resolved", "Portón cerrado")), closed)
    }
}
